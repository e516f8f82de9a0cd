/*
 * Tracks the download state of one torrent piece split into 16384-byte blocks, and passes the data
 * I/O to StorageEngine. Two bitsets index the blocks: blocksToRequest holds blocks not yet handed
 * out, and completeBlocks holds blocks already stored. Callers take blocks with
 * getNextBlocksToDownload, return them with releaseBlocks and store arriving data with write.
 * checkExistingData rereads the whole piece and compares its SHA-1 with the expected hash, either
 * marking the piece complete or reopening every block. Block bitsets are touched only in
 * synchronized methods, while the complete flag and the peer count are atomic.
 */
package com.dalmeria.cattorrent.common;

import com.dalmeria.cattorrent.common.model.PieceBlock;
import com.dalmeria.cattorrent.common.utils.DigestUtils;

import io.netty.buffer.ByteBuf;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Piece implements Comparable<Piece> {
    /**
     * Block size used when requesting data; PIECE_HASH_LENGTH is the 20-byte SHA-1 digest size.
     */
    public static final int DEFAULT_BLOCK_LENGTH = 16384;
    public static final int PIECE_HASH_LENGTH = 20;

    private static final Logger LOGGER = LoggerFactory.getLogger(Piece.class);

    private final StorageEngine storageEngine;
    private final int index;
    private final int pieceLength;
    private final byte[] hash;
    private final int blockCount;
    private final BitSet blocksToRequest;
    private final BitSet completeBlocks;
    private final AtomicBoolean complete = new AtomicBoolean(false);
    /**
     * Only ever incremented here; compareTo uses it so that pieces held by fewer peers sort first.
     */
    private final AtomicInteger peerCount = new AtomicInteger(0);

    /**
     * The block count rounds up. For example, a pieceLength of 40000 gives 40000/16384 = 2.44, so
     * 3 blocks, and the last block is 40000 - 32768 = 7232 bytes. Every block starts out
     * requestable.
     */
    public Piece(StorageEngine storageEngine, int index, byte[] hash, int pieceLength) {
        this.storageEngine = storageEngine;
        this.index = index;
        this.pieceLength = pieceLength;
        this.hash = hash;
        this.blockCount = (int) Math.ceil(pieceLength / (double) Piece.DEFAULT_BLOCK_LENGTH);
        this.blocksToRequest = new BitSet(blockCount);
        this.blocksToRequest.set(0, blockCount);
        this.completeBlocks = new BitSet(blockCount);
    }

    /**
     * Same as the constructor above, with pieceLength given before index.
     */
    public Piece(StorageEngine storageEngine, int pieceLength, int index, byte[] hash) {
        this(storageEngine, index, hash, pieceLength);
    }

    /**
     * Every block but the last gets the full default length, and the last gets the remainder; an
     * index at or past blockCount throws.
     */
    private PieceBlock createBlock(int blockIndex) {
        PieceBlock block;
        if (blockIndex < blockCount - 1) {
            block = new PieceBlock(index, blockIndex, DEFAULT_BLOCK_LENGTH);
        } else if (blockIndex == blockCount - 1) {
            int blockLength = pieceLength - blockIndex * DEFAULT_BLOCK_LENGTH;
            block = new PieceBlock(index, blockIndex, blockLength);
        } else {
            throw new ArrayIndexOutOfBoundsException(blockIndex);
        }
        return block;
    }

    /**
     * Allocates a buffer for the whole piece.
     */
    synchronized void checkExistingData() {
        ByteBuffer buffer = ByteBuffer.allocate(pieceLength);
        checkExistingData(buffer);
    }

    /**
     * Reads the stored piece, hashes it and flips the buffer so its contents can be read
     * afterwards. A hash match records the piece in the state file; a mismatch makes every block
     * requestable again. completeBlocks is cleared in both cases. A FileNotFoundException leaves
     * complete false and both bitsets unchanged.
     */
    synchronized void checkExistingData(ByteBuffer buffer) {
        complete.set(false);
        try {
            storageEngine.read(buffer, index);
            byte[] pieceHash = DigestUtils.sha1(buffer);
            ((Buffer) buffer).flip();
            this.complete.set(Arrays.equals(pieceHash, hash));
            if (complete.get()) {
                LOGGER.debug("Piece {} is complete", index);
                storageEngine.updatePieceStateFile(index);
            } else {
                LOGGER.error("Piece {} is corrupted", index);
                blocksToRequest.set(0, blockCount);
            }
            completeBlocks.clear();
        } catch (FileNotFoundException ignored) {
            // no data stored yet
        } catch (IOException e) {
            LOGGER.error("IO Error", e);
        }
    }

    /**
     * Maps the offset to the block that contains it; for example, offset 32768 maps to block 2.
     * Data is ignored once the piece is complete or the block is already stored. The bounds test
     * adds in long so that a large offset cannot overflow. If store throws, the block is made
     * requestable again.
     */
    public synchronized void write(ByteBuf data, int offset) {
        if (offset < 0) {
            LOGGER.error("Received block is out of bounds");
            return;
        }
        int blockOffset = offset / DEFAULT_BLOCK_LENGTH;
        if (!complete.get() && !completeBlocks.get(blockOffset)) {
            if ((long) data.readableBytes() + offset > pieceLength) {
                LOGGER.error("Received block is out of bounds");
            } else {
                ByteBuffer blockBuffer = data.nioBuffer();
                try {
                    storageEngine.store(index, offset, blockBuffer);
                    completeBlocks.set(blockOffset);
                } catch (Throwable e) {
                    e.printStackTrace();
                    // The block was not stored, so it is requested again.
                    blocksToRequest.set(blockOffset);
                }
            }
        }
    }

    /**
     * Returns null while the piece is not verified as complete.
     */
    public ByteBuffer read(int offset, int length) throws IOException {
        return isComplete() ? storageEngine.read(index, offset, length) : null;
    }

    /**
     * True once every block has been stored, whether or not the hash has been checked yet.
     */
    synchronized boolean isAllBlocksComplete() {
        return completeBlocks.cardinality() == blockCount;
    }

    public void increasePeerCount() {
        this.peerCount.incrementAndGet();
    }

    public boolean isComplete() {
        return complete.get();
    }

    public void setComplete(Boolean complete) {
        this.complete.set(complete);
    }

    public int getIndex() {
        return index;
    }

    /**
     * Hands out the lowest requestable indexes first and clears them, so the same block is not
     * given out twice. For example, with blocks {0,2,3} requestable and amount 2, blocks 0 and 2
     * are returned and only 3 stays requestable. An amount of 0 returns an empty list.
     */
    public synchronized Collection<PieceBlock> getNextBlocksToDownload(int amount) {
        List<PieceBlock> pieceBlocks = new ArrayList<>(amount);
        for (int i = blocksToRequest.nextSetBit(0); i >= 0; i = blocksToRequest.nextSetBit(i + 1)) {
            if (pieceBlocks.size() < amount) {
                pieceBlocks.add(createBlock(i));
                blocksToRequest.clear(i);
            } else {
                break;
            }
        }
        return pieceBlocks;
    }

    /**
     * Picks up to amount random blocks that are not yet stored, including ones already handed out,
     * then drops any found in except, which relies on PieceBlock equality. For example, if 2 are
     * picked and 1 is in except, only 1 is returned. blocksToRequest is left unchanged.
     */
    public synchronized Collection<PieceBlock> getUndoneBlocksToDownload(int amount, Collection<PieceBlock> except) {
        List<PieceBlock> pieceBlocks = new ArrayList<>(amount);
        List<Integer> buffer = new ArrayList<>(blockCount);
        for (int i = 0; i < blockCount; i++) {
            if (!completeBlocks.get(i)) {
                buffer.add(i);
            }
        }
        Collections.shuffle(buffer);
        if (buffer.size() > amount) {
            buffer = buffer.subList(0, amount);
        }
        for (Integer blockIndex : buffer) {
            PieceBlock block = createBlock(blockIndex);
            if (!except.contains(block)) {
                pieceBlocks.add(block);
            }
        }
        return pieceBlocks;
    }

    @Override
    public int compareTo(@Nonnull Piece otherPiece) {
        // Incomplete pieces sort before complete ones, and within the same state fewer peers sort
        // first. For example, incomplete pieces with peer counts 3 and 5 compare as 3 - 5 = -2.
        return isComplete() == otherPiece.isComplete() ? peerCount.get() - otherPiece.peerCount.get() : isComplete() ? 1 : -1;
    }

    /**
     * Equality uses index, length and hash only, and ignores download state; hashCode below uses
     * the same three fields.
     */
    @Override
    public boolean equals(@Nullable Object o) {
        boolean isEqual = true;
        if (this == o) {
            isEqual = true;
        } else if (o == null || getClass() != o.getClass()) {
            isEqual = false;
        } else {
            Piece piece = (Piece) o;
            if (index != piece.getIndex() || pieceLength != piece.getPieceLength() || !Arrays.equals(hash, piece.hash)) {
                isEqual = false;
            }
        }
        return isEqual;
    }


    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + pieceLength;
        result = 31 * result + Arrays.hashCode(hash);
        return result;
    }

    public int getPieceLength() {
        return pieceLength;
    }

    public synchronized boolean hasUnRequestedBlocks() {
        return blocksToRequest.cardinality() > 0;
    }

    /**
     * Makes the block requestable again, for instance after a request it was part of was not
     * satisfied.
     */
    public synchronized void releaseBlocks(PieceBlock block) {
        blocksToRequest.set(block.getBlockIndex());
    }

    @Override
    public synchronized String toString() {
        return "Piece{" +
                "index=" + index +
                ", blockComplete=" + completeBlocks.cardinality() +
                ", blockRequested=" + (blockCount - blocksToRequest.cardinality()) +
                '}';
    }

    /**
     * Makes every block requestable and forgets stored blocks, but leaves the complete flag as it
     * was.
     */
    public synchronized void clearBlockState() {
        blocksToRequest.set(0, blockCount);
        completeBlocks.clear();
    }
}
