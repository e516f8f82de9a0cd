/*
 * Tracks one piece of a torrent as 16384-byte blocks, where the last block may be shorter. It
 * records which blocks still need requesting (pendingBlocks, all set at construction) and which
 * have been written (receivedBlocks). Received data goes straight to the PieceManager.
 * Verification reads the data back in buffer-sized chunks, compares its SHA-1 with the expected
 * hash, and either marks the piece complete or makes every block pending again. Completeness and
 * an availability counter give the ordering used by compareTo. Block bookkeeping is guarded by the
 * object's monitor, while complete and availability are atomics.
 */
package com.dalmeria.cattorrent.piece;

import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.model.Block;
import com.dalmeria.cattorrent.io.BytesCodec;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Piece implements Comparable {
    private static final Logger logger = LoggerFactory.getLogger(Piece.class);
    private final AtomicBoolean complete = new AtomicBoolean(false);
    /**
     * Only ever incremented in this class.
     */
    private final AtomicInteger availability = new AtomicInteger(0);
    private final PieceManager storage;
    private final int index;
    private final int length;
    private final byte[] hash;
    private final int blockCount;
    private final EventBus callback;
    /**
     * A set bit means the block has not been handed out by takeBlocks. The bit is cleared on take
     * and set again by releaseBlock, reset or a failed hash check.
     */
    private final BitSet pendingBlocks;
    /**
     * A set bit means the block has been written to storage. It is cleared after every
     * verification, whatever the result.
     */
    private final BitSet receivedBlocks;

    /**
     * Same as the other constructor with length and index swapped in the parameter list; both are
     * ints, so the argument order at call sites decides which is which.
     */
    public Piece(PieceManager storage, int length, int index, byte[] hash, EventBus callback) {
        this(storage, index, hash, length, callback);
    }

    public Piece(PieceManager storage, int index, byte[] hash, int length, EventBus callback) {
        this.storage = storage;
        this.index = index;
        this.length = length;
        this.hash = hash;
        // Rounded up: length 40000 gives 40000/16384 = 2.44, so 3 blocks, the last one 7232 bytes
        // long.
        this.blockCount = (int) Math.ceil((double) length / 16384);
        this.callback = callback;

        this.pendingBlocks = new BitSet(this.blockCount);
        this.pendingBlocks.set(0, this.blockCount);

        this.receivedBlocks = new BitSet(this.blockCount);
    }

    /**
     * Reads whole buffer-sized chunks while one more chunk still stays below the length, stopping
     * early if storage returns -1. The remainder is then read with the limit cut to what is left.
     * With a 16384 buffer and length 40000, the loop reads at offsets 0 and 16384, and the tail
     * read at 32768 has limit 7232. For length 32768, the second chunk is read as the tail with
     * limit 16384.
     */
    private byte[] computeHash(ByteBuffer buffer) throws NoSuchAlgorithmException, IOException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        int bytesRead = 0;
        while (buffer.capacity() + bytesRead < this.length) {
            int read = this.storage.readBlock(buffer, this.index, bytesRead);
            if (read == -1) {
                break;
            }
            bytesRead += read;
            digest.update(buffer);
            buffer.clear();
        }

        // Fix up unaligned data in the end of file
        if (this.length - bytesRead < 0) {
            // Reached when bytesRead has gone past the length. A Failure is posted, but the digest
            // of the data read so far is still returned.
            this.callback.post(new Failure(BytesCodec.encode(hash),
                    new IllegalStateException(
                            String.format("storageEngine.read(buf(%d), %d, %d) returned -1 but %d of data is supposed to be ahead",
                                    buffer.capacity(),
                                    this.index,
                                    bytesRead,
                                    this.length - bytesRead))));
        } else if (this.length - bytesRead > buffer.capacity()) {

        } else {
            // Reached only when the remainder fits the buffer. A larger remainder, left when the
            // loop stopped on -1, skips this read, so the digest covers partial data and the hash
            // check is expected to fail.
            buffer.limit(this.length - bytesRead);
            // A -1 here leaves the tail out of the digest.
            if (this.storage.readBlock(buffer, this.index, bytesRead) != -1) {
                digest.update(buffer);
                buffer.clear();
            }
        }

        return digest.digest();
    }

    /**
     * Every block before the last is 16384 bytes and the last gets the remainder, e.g. block 2 of
     * a 40000-byte piece is 40000 - 32768 = 7232 bytes. An index at or past blockCount throws.
     */
    private Block createBlock(int blockIndex) {
        if (blockIndex < this.blockCount - 1) {
            return new Block(this.index, blockIndex, 16384);
        } else if (blockIndex == this.blockCount - 1) {
            int blockLength = this.length - blockIndex * 16384;
            return new Block(this.index, blockIndex, blockLength);
        } else {
            throw new ArrayIndexOutOfBoundsException(blockIndex);
        }
    }

    /**
     * Incomplete pieces sort before complete ones. Among pieces with equal completeness the lower
     * availability sorts first, e.g. 2 against 5 gives 2 - 5 = -3.
     */
    public int compareByAvailability(Piece o) {
        if (this.isComplete() == o.isComplete()) {
            return this.availability.get() - o.availability.get();
        } else {
            return this.isComplete() ? 1 : -1;
        }
    }

    /**
     * The blockCount parameter shadows the field. Hands out up to that many pending blocks in
     * index order and clears each one under the lock, so two callers never get the same block. A
     * block comes back only through releaseBlock, reset or a failed verification. Returns an empty
     * list when none are pending.
     */
    public synchronized Collection<Block> takeBlocks(int blockCount) {
        List<Block> result = new ArrayList<Block>(blockCount);
        for (int i = this.pendingBlocks.nextSetBit(0); i >= 0 && result.size() < blockCount; i = this.pendingBlocks.nextSetBit(i + 1)) {
            result.add(createBlock(i));
            this.pendingBlocks.clear(i);
        }
        return result;
    }

    /**
     * Leaves pendingBlocks alone, unlike takeBlocks. It picks from every block not yet received,
     * including ones already handed out, shuffles them, keeps the first blockCount, then drops any
     * equal to one in except. The result can be shorter than blockCount even when more blocks
     * remain, because the filter runs after the cut.
     */
    public synchronized Collection<Block> selectRandomBlocks(int blockCount, Collection<Block> except) {
        List<Block> result = new ArrayList<Block>(blockCount);
        List<Integer> allBlocks = new ArrayList<Integer>(this.blockCount);
        for (int i = 0; i < this.blockCount; i++) {
            if (!this.receivedBlocks.get(i)) {
                allBlocks.add(i); // Avoid duplicating blocks
            }
        }

        Collections.shuffle(allBlocks);

        final List<Integer> requestedBlocks;
        if (allBlocks.size() > blockCount) {
            requestedBlocks = allBlocks.subList(0, blockCount);
        } else {
            requestedBlocks = allBlocks;
        }

        for (Integer blockIndex : requestedBlocks) {
            Block requested = createBlock(blockIndex);
            if (!except.contains(requested)) {
                result.add(requested);
            }
        }

        return result;
    }

    /**
     * verifyData allocates a fresh 16384-byte buffer when given null.
     */
    void verify() {
        verifyData(null);
    }

    /**
     * Makes a taken block pending again so a later takeBlocks can hand it out; receivedBlocks is
     * not touched.
     */
    synchronized void releaseBlock(Block block) {
        this.pendingBlocks.set(block.getBlockIndex());
    }

    void setComplete(Boolean complete) {
        this.complete.set(complete);
    }

    /**
     * A caller-supplied buffer's capacity sets the chunk size for computeHash. On a hash mismatch
     * every block becomes pending again, and either way receivedBlocks is cleared. A missing file
     * leaves all state as it was, IO and digest errors are only logged, and anything else thrown
     * is posted as a Failure.
     */
    void verifyData(ByteBuffer buf) {
        try {
            if (buf == null) {
                buf = ByteBuffer.allocate(16384);
            }

            try {
                byte[] actual = computeHash(buf);
                // Set before the lock is taken; receiveBlock reads this flag without locking.
                complete.set(Arrays.equals(actual, hash));
                synchronized (this) {
                    if (complete.get()) {
                        logger.debug("Piece {} is complete", this.index);
                    } else {
                        logger.error("Piece {} is corrupted", this.index);
                        // Request all blocks if piece is corrupted
                        this.pendingBlocks.set(0, blockCount);
                    }
                    this.receivedBlocks.clear();
                }
            } catch (FileNotFoundException ignored) {
                // Do nothing.
            } catch (IOException e) {
                logger.error("IO Error", e);
            } catch (NoSuchAlgorithmException e) {
                logger.error("NoSuchAlgorithmException", e);
            }
        } catch (Throwable th) {
            callback.post(new Failure(BytesCodec.encode(this.hash), th));
        }
    }

    public void receiveBlock(ByteBuffer block, int offset) {
        // Each offset maps to the block that contains it, e.g. offset 32768 gives block 2.
        int blockIndex = offset / 16384;

        // Data arriving for a piece already marked complete is dropped.
        if (this.complete.get()) return;
        synchronized (this) {
            if (this.receivedBlocks.get(blockIndex)) {
                return; // Block already present
            }
        }

        // The buffer's capacity must fit, not just its remaining bytes: at offset 32768 in a
        // 40000-byte piece, a buffer of capacity 16384 is rejected because 49152 > 40000.
        if (block.capacity() + offset > this.length) {
            logger.error("Received block is out of bounds");
            return; // Block is out of range
        }

        // The block is marked received only after writeBlock returns; if it throws, the bit stays
        // clear.
        this.storage.writeBlock(this.index, offset, block);
        synchronized (this) {
            this.receivedBlocks.set(blockIndex);
        }
    }

    /**
     * True once every block has been written since the last verification or reset.
     */
    synchronized boolean allBlocksReceived() {
        return this.receivedBlocks.cardinality() == this.blockCount;
    }

    synchronized boolean hasBlock(int blockIndex) {
        return this.receivedBlocks.get(blockIndex);
    }

    void incrementAvailability() {
        this.availability.incrementAndGet();
    }

    /**
     * Casts without checking, so comparing with anything that is not a Piece throws
     * ClassCastException.
     */
    public int compareTo(Object o) {
        return this.compareByAvailability((Piece) o);
    }

    public boolean isComplete() {
        return this.complete.get();
    }

    public int getIndex() {
        return index;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses index, length and hash only, not block state or availability, which
        // matches hashCode.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Piece piece = (Piece) o;

        if (index != piece.getIndex()) return false;
        if (length != piece.getLength()) return false;
        return Arrays.equals(hash, piece.hash);
    }

    public int getLength() {
        return length;
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + length;
        result = 31 * result + Arrays.hashCode(hash);
        return result;
    }

    @Override
    public synchronized String toString() {
        // blockRequested counts the blocks no longer pending, i.e. those handed out by takeBlocks
        // and not yet released.
        return "Piece{" +
                "index=" + index +
                ", blockComplete=" + this.receivedBlocks.cardinality() +
                ", blockRequested=" + (this.blockCount - this.pendingBlocks.cardinality()) +
                '}';
    }

    public synchronized boolean hasPendingBlocks() {
        return this.pendingBlocks.cardinality() > 0;
    }

    synchronized void reset() {
        // Same block state as after a failed verification, without reading storage; complete and
        // availability keep their values.
        this.pendingBlocks.set(0, this.blockCount);
        this.receivedBlocks.clear();
    }
}
