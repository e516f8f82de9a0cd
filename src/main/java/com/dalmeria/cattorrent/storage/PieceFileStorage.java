/*
 * Stores the pieces of one torrent file in a single file on disk, where each piece index maps
 * through PieceToFileMapping to a byte range of this file. Unless the layout is fixed, a piece
 * whose range starts more than five piece lengths past the current end of the file is written into
 * a lower free slot, so the file grows gradually. The relocations BiMap records piece to slot, and
 * its inverse tells which piece sits in a slot. When a slot's own piece arrives, its occupant is
 * copied out first, and each change is posted as a PieceRelocationEvent. One channel is opened
 * lazily and kept while any piece is held; reads of pieces that are not held use a temporary
 * channel.
 */
package com.dalmeria.cattorrent.storage;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.events.PieceRelocationEvent;
import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.common.model.PieceToFileMapping;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.stats.TorrentStats;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class PieceFileStorage implements PieceStorage {
    /**
     * Chunk size in bytes (16 KiB) that copyPiece uses to move piece data.
     */
    private static final int BLOCK_SIZE = 16384;
    private static final Logger LOG = LoggerFactory.getLogger(PieceFileStorage.class);
    /**
     * Piece index to the slot (another piece index of this file) that holds its data; as a BiMap,
     * two pieces cannot share one slot.
     */
    private final BiMap<Integer, Integer> relocations;
    /**
     * Keyed by piece index; each mapping gives the piece's file offset, piece offset and length
     * within this file.
     */
    private final Map<Integer, PieceToFileMapping> pieces;
    private final TorrentStats location;
    private final boolean fixedLayout;
    private final int fileIndex;

    /**
     * Pieces currently using the channel; release closes the channel once this set is empty.
     */
    private final Set<Integer> heldPieces = new HashSet<>();
    /**
     * Its length bounds every read and write, and evict reports completed bytes to it.
     */
    private final FileNode limiter;
    private final Torrent metadata;
    private final EventBus eventBus;
    private final FileAccessor accessor;
    private final long relocationThreshold;
    /**
     * Default file location is in Download path
     **/
    private HierarchicalUri file = null;
    /**
     * Channel we open/close frequently with single position
     */

    private FileChannel channel;

    public PieceFileStorage(int fileIndex,
                            Map<Integer, PieceToFileMapping> pieceMap,
                            FileNode limiter,
                            TorrentStats location,
                            boolean fixedLayout,
                            Map<Integer, Integer> relocationMap,
                            Torrent metadata,
                            EventBus eventBus,
                            FileAccessor accessor) {
        this.fileIndex = fileIndex;
        this.metadata = metadata;
        this.pieces = pieceMap;
        this.limiter = limiter;
        this.location = location;
        this.fixedLayout = fixedLayout;
        this.eventBus = eventBus;
        this.accessor = accessor;

        // A duplicate slot makes BiMap.put throw; that entry is posted as a Failure and dropped,
        // and the other entries are kept.
        relocations = HashBiMap.create(relocationMap.size());
        for (Map.Entry<Integer, Integer> e : relocationMap.entrySet()) {
            try {
                relocations.put(e.getKey(), e.getValue());
            } catch (IllegalArgumentException ex) {
                eventBus.post(new Failure("", ex));
            }
        }
        // Allowed slack past the current file end; with 256 KiB pieces it is 1,310,720 bytes.
        relocationThreshold = metadata.getPieceLength() * 5;
    }

    /**
     * Relocation of received piece in file. By default return the same piece but if we can specify that file already
     * occupied piece slot we will move occupied piece to the so called floating part (so file will be extended)
     * In order to avoid premature extension of the file
     *
     * @param pieceIndex piece index to place
     * @return new piece index
     */
    private int placePiece(int pieceIndex, boolean firstAttempt) throws IOException {
        if (fixedLayout) return pieceIndex;
        // An existing relocation wins, so later writes of the same piece go to the same slot.
        final Integer candidate = relocations.get(pieceIndex);
        if (candidate != null) {
            return candidate;
        }
        PieceToFileMapping requestedPiece = pieces.get(pieceIndex);
        // The slot of pieceIndex is occupied by another relocated piece
        Integer occupied = relocations.inverse().get(pieceIndex);
        // Another piece's data sits in this piece's own slot, so it is copied out before this
        // piece overwrites the slot.
        if (occupied != null && occupied != pieceIndex) {
            relocate(pieceIndex, occupied);
        }
        // Is placing of given piece inside current file will cause file size extension?
        // Yes, if the piece starts beyond the actual length of the file plus 5 piece lengths.
        long currentFileLength = channel.size();
        // Example with 1 MiB pieces at offsets i MiB and a 2 MiB file: the allowance ends at 7
        // MiB, so piece 10 (10 MiB) is relocated; the search tries 9 and 8, stops at 7 (7 MiB is
        // not beyond 7 MiB), and piece 10 is placed in slot 7.
        if (requestedPiece.getFileOffset() > currentFileLength + relocationThreshold) {
            int targetPiece = pieceIndex - 1;
            // find the nearest lower piece that lies within the current file length
            while (pieces.get(targetPiece).getFileOffset() > currentFileLength + relocationThreshold) {
                targetPiece--;
            }
            // Try to find non-occupied one
            while (relocations.inverse().containsKey(targetPiece)) {
                targetPiece--;
                LOG.info("Very strange behavior cause we are trying to extend file size but found occupied piece");
            }
            // Fail fast if something goes wrong
            if (targetPiece < 0) {
                throw new IOException("Trying to occupy negative piece!");
            }
            relocations.put(pieceIndex, targetPiece);
            // When called from relocate, firstAttempt is false and relocate posts its own ADD
            // event.
            if (firstAttempt) {
                eventBus.post(new PieceRelocationEvent(PieceRelocationEvent.Type.ADD, fileIndex, pieceIndex, targetPiece));
            }
            LOG.debug(MarkerFactory.getMarker("RELOCATION"), "piece {} will be placed to the {} current file length was {}({}pieces)",
                    pieceIndex, targetPiece, currentFileLength, currentFileLength / metadata.getPieceLength());
            return targetPiece;
        }
        return pieceIndex;
    }

    /**
     * Narrows the limit so at most length bytes land at startPosition; the finally restores the
     * caller's limit even if the read throws. Returns the channel's byte count, or -1 at end of
     * file.
     */
    private int readChannel(ByteBuffer buffer, int length, long readPosition, int startPosition, FileChannel tmpChannel) throws IOException {
        ((Buffer) buffer).position(startPosition);
        int limit = buffer.limit();
        try {
            ((Buffer) buffer).limit(startPosition + length);
            return tmpChannel.read(buffer, readPosition);
        } finally {
            ((Buffer) buffer).limit(limit);
        }
    }

    /**
     * Moves piece occupied out of slot requested. With relocations {10→7} and piece 7 arriving,
     * relocate(7, 10) finds nothing in slot 10, drops the mapping, placePiece(10) returns 10 if it
     * lies within the allowance, and copyPiece(7, 10) moves piece 10's data home.
     */
    private void relocate(int requested, int occupied) throws IOException {
        Integer occupiedPlace = relocations.inverse().get(occupied);
        // If yet another piece sits in occupied's own slot, it is moved first, recursively, so
        // that slot is free for occupied.
        if (occupiedPlace != null && occupiedPlace != occupied) {
            LOG.debug(MarkerFactory.getMarker("RELOCATION"), "Recursion! Moving {} to {}", occupied, occupiedPlace);
            relocate(occupied, occupiedPlace);
        }
        // It is necessary to remove target relocation before placePiece call
        // cause placePiece should be called to determine where relocate moved piece
        relocations.remove(occupied);
        int to = placePiece(occupied, false);
        copyPiece(requested, to);
        eventBus.post(new PieceRelocationEvent(PieceRelocationEvent.Type.REMOVE, fileIndex, occupied, requested));
        if (to != occupied)
            eventBus.post(new PieceRelocationEvent(PieceRelocationEvent.Type.ADD, fileIndex, occupied, to));
        LOG.debug(MarkerFactory.getMarker("RELOCATION"), "Relocated {}. From {} to {}", occupied, requested, to);
    }

    /**
     * Copy actual data from one piece to another
     *
     * @param from index of piece containing the data
     * @param to   index of a floating piece
     */
    private void copyPiece(int from, int to) throws IOException {
        // Copies whole 16 KiB blocks, then the remainder under a reduced limit; a 40000-byte piece
        // is copied as 2 blocks of 16384 and then 7232 bytes. The length comes from the target
        // mapping.
        ensureOpen();
        Preconditions.checkNotNull(channel);
        PieceToFileMapping requestedPiece = pieces.get(from);
        PieceToFileMapping targetPiece = pieces.get(to);
        ByteBuffer buffer = ByteBuffer.allocate(BLOCK_SIZE);
        int pieceSize = targetPiece.getLength();
        long source = requestedPiece.getFileOffset();
        long destination = targetPiece.getFileOffset();
        int blocks = pieceSize / BLOCK_SIZE;
        for (int i = 0; i < blocks; i++) {
            // A read returning -1 means the source lies past the end of the file, so the copy ends
            // with an IOException.
            if (channel.read(buffer, source + (i * BLOCK_SIZE)) == -1) {
                throw new IOException(String.format("Cannot move piece from %d(piece %d) to %d(piece %d)",
                        source, destination, from, to));
            }
            ((Buffer) buffer).flip();
            channel.write(buffer, destination + i * BLOCK_SIZE);
            ((Buffer) buffer).clear();
        }
        int remainingLength = pieceSize - blocks * BLOCK_SIZE;
        if (remainingLength > 0) {
            ((Buffer) buffer).limit(remainingLength);
            if (channel.read(buffer, source + (blocks * BLOCK_SIZE)) == -1) {
                throw new IOException(String.format("Cannot move piece from %d to %d", source, destination));
            }
            ((Buffer) buffer).flip();
            channel.write(buffer, destination + (blocks * BLOCK_SIZE));
            ((Buffer) buffer).clear();
        }
    }

    private void ensureOpen() throws IOException {
        if (channel == null) {
            // getFile may resolve the default path here; the channel stays open until release
            // empties heldPieces or setFile replaces the path.
            HierarchicalUri path = getFile();
            LOG.info("Opening file descriptor {}", path);
            channel = accessor.openChannel(path);
        }
    }

    @Override
    public int getIndex() {
        return fileIndex;
    }

    @Override
    public void release(int pieceIndex) {
        // A negative index drops every hold at once.
        if (pieceIndex >= 0) {
            heldPieces.remove(pieceIndex);
        } else {
            heldPieces.clear();
        }
        LOG.debug("Releasing {} piece. Held by pieces = {}", pieceIndex, heldPieces);
        if (heldPieces.isEmpty()) {
            if (channel != null) {
                try {
                    LOG.info("Releasing file descriptor {} after piece {} is done", getFile(), pieceIndex);
                    channel.close();
                } catch (IOException e) {
                    LOG.error("RandomAccessFile {} don't want to close", getFile());
                } finally {
                    // The field is reset even if close fails, so the next ensureOpen opens a fresh
                    // channel.
                    channel = null;
                }
            }
        }
    }

    @Override
    public void write(int pieceIndex, int offset, final ByteBuffer buffer) throws IOException {
        heldPieces.add(pieceIndex);
        // placePiece reads channel.size(), so the channel must be open before placement.
        ensureOpen();
        Preconditions.checkNotNull(channel);
        pieceIndex = placePiece(pieceIndex, true);

        PieceToFileMapping actualPiece = pieces.get(pieceIndex);
        // In case of buggy behaviour(worst case) we ensure that garbage don't get into the file
        if (actualPiece == null) {
            LOG.warn("Trying to write wrong piece {} to file {}", pieceIndex, getFile());
            return;
        }

        // The whole buffer from index 0 counts as data: its capacity is used, and its position and
        // limit are overwritten and left changed.
        int toWrite = buffer.capacity();
        long writePos = actualPiece.getFileOffset() - actualPiece.getPieceOffset() + offset;
        long endPos = writePos + toWrite;
        int startBuffPos = 0;
        // Bytes of the buffer that fall before this file's start are skipped. With fileOffset 0,
        // pieceOffset 1000, offset 0 and capacity 4000, writePos is -1000 and endPos 3000, so 3000
        // bytes are written from buffer index 1000 at file position 0.
        if (writePos < 0) {
            toWrite = (int) endPos;
            startBuffPos = (int) (-1L * writePos);
            writePos = 0;
        }
        // Trims bytes past this file's length; with length 5000, writePos 3000 and 4000 bytes,
        // endPos is 7000, so 2000 bytes are written.
        if (endPos > limiter.getLength()) {
            toWrite = (int) (toWrite - (endPos - limiter.getLength()));
        }

        if (toWrite > 0) {
            long t = System.currentTimeMillis();
            ((Buffer) buffer).position(startBuffPos);
            ((Buffer) buffer).limit(startBuffPos + toWrite);
            // Free space is checked only when the write would grow the file, and the write fails
            // with under 64 MiB free.
            if (channel.size() < (buffer.remaining() + writePos) && location.getFreeSpace() < 1024 * 1024 * 64) {
                throw new IOException("Almost No space left on device");
            }
            channel.write(buffer, writePos);
            t = System.currentTimeMillis() - t;
            if (t > 1000) {
                LOG.info("Write to file took {}, length {}", t, toWrite);
            }
        }
    }

    @Override
    public void setFile(HierarchicalUri file) {
        // heldPieces stays as it is; closing the channel makes the next access open the new path.
        this.file = file;
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                // whatever
            } finally {
                channel = null;
            }
        }
    }

    @Override
    public int read(int pieceIndex, int offset, ByteBuffer b) throws IOException {
        // Only relocations already recorded are followed; a read never creates one.
        final Integer actualIndex = relocations.containsKey(pieceIndex) ?
                relocations.get(pieceIndex) : pieceIndex;
        PieceToFileMapping actualPiece = pieces.get(actualIndex);
        assert actualPiece != null;
        if (!b.hasRemaining()) return 0;

        // Position, clipping and buffer handling follow the same arithmetic as write.
        int readLength = b.capacity();
        long readPosition = actualPiece.getFileOffset() - actualPiece.getPieceOffset() + offset;
        long endPosition = readPosition + readLength;
        int bufferPosition = 0;
        if (readPosition < 0) {
            readLength = (int) endPosition;
            bufferPosition = (int) (-1L * readPosition);
            readPosition = 0;
        }
        if (endPosition > limiter.getLength()) {
            readLength = (int) (readLength - (endPosition - limiter.getLength()));
        }

        if (readLength > 0) {
            // The shared channel is reopened only for a held piece, so it stays open until that
            // piece is released.
            if (channel == null) {
                // The piece is still held but the channel was closed after another piece released it
                if (heldPieces.contains(pieceIndex)) {
                    ensureOpen();
                }
            }
            if (channel == null) {
                // Here we just open file channel without really storing it to the field
                try (FileChannel tmpChannel = accessor.openChannel(getFile())) {
                    return readChannel(b, readLength, readPosition, bufferPosition, tmpChannel);
                }
            } else {
                return readChannel(b, readLength, readPosition, bufferPosition, channel);
            }
        }
        return 0;
    }

    public Collection<Integer> getPieceIndices() {
        return pieces.keySet();
    }

    @Override
    public void removeRelocation(int completed) {
        // Only the mapping is dropped; no bytes are moved, and REMOVE is posted only if a mapping
        // existed.
        Integer removed = relocations.remove(completed);
        if (removed != null) {
            eventBus.post(new PieceRelocationEvent(PieceRelocationEvent.Type.REMOVE, fileIndex, completed, removed));
        }
    }

    @Override
    public Collection<PieceToFileMapping> getPieces() {
        return pieces.values();
    }

    @Override
    public void evict(int pieceIndex) {
        // Reports the mapping's length as completed for this file: for a piece that crosses a file
        // boundary that is only this file's part of it.
        limiter.addCompleted(pieces.get(pieceIndex).getLength());
    }

    @Override
    public HierarchicalUri getFile() {
        // The default path is built from the download path and file index on first use and cached
        // until setFile replaces it.
        if (this.file == null) {
            this.file = metadata.getFileLocation(location.getDownloadPath(), fileIndex);
        }
        return file;
    }

    @Override
    public void hold(int pieceIndex) {
        // A held piece keeps the channel open when other pieces are released.
        heldPieces.add(pieceIndex);
    }
}
