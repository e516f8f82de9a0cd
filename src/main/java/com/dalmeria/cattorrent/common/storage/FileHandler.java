package com.dalmeria.cattorrent.common.storage;

import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.common.events.RelocationEvent;
import com.dalmeria.cattorrent.common.model.PieceToFileMapping;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * File can store multiple pieces, so piece must have an information about how it should handle operations with a file.
 * It should calculate how much bytes it should write to disk and where.
 */
public class FileHandler implements TorrentFileHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileHandler.class);

    /**
     * Maps a piece index to the slot where its data is actually stored, and is kept only for moved
     * pieces.
     */
    private final Map<Integer, Integer> relocatedPieces = new HashMap<>();
    /**
     * Reverse view: slot index to the piece whose data currently sits there.
     */
    private final Map<Integer, Integer> occupiedSlots = new HashMap<>();
    /**
     * Pieces that have written through this handler; the file stays open until this set empties in
     * release.
     */
    private final Set<Integer> heldByPieces = new HashSet<>();

    private final int index;
    private final File file;
    /* Information about affected pieces and boundaries of each piece in file */
    private final Map<Integer, PieceToFileMapping> pieces;
    private final long size;
    private final boolean sparseCapable;
    private final EventBus eventBus;
    private final int pieceLength;
    private RandomAccessFile randomAccessFile;
    private long currentLength;
    /* How far beyond the current length the file may grow before a piece gets relocated */
    private final long maxFileGrowth;

    public FileHandler(int fileIndex, File file,
                       Map<Integer, PieceToFileMapping> pieces, long size,
                       boolean sparseCapable,
                       Map<Integer, Integer> relocations,
                       int pieceLength,
                       EventBus eventBus) {
        this.index = fileIndex;
        this.file = file;
        this.currentLength = file.length();
        this.pieces = pieces;
        this.size = size;
        this.sparseCapable = sparseCapable;
        this.eventBus = eventBus;
        for(Map.Entry<Integer, Integer> entry : relocations.entrySet()) {
            Integer pieceIndex = entry.getKey();
            Integer locationIndex = entry.getValue();
            relocatedPieces.put(pieceIndex, locationIndex);
            occupiedSlots.put(locationIndex, pieceIndex);
        }
        this.pieceLength = pieceLength;
        // With the default, a write may extend the file by at most five pieces past its current
        // length before the piece is placed in a lower slot.
        this.maxFileGrowth = this.pieceLength*5;
    }

    @Override
    public int getIndex() {
        return index;
    }

    /**
     * @param pieceIndex  piece that is writing.
     * @param offset position inside piece
     * @param bufferStream  byte stream to store
     *
     * Firstly we need to understand where exactly stored this piece data relatively to beginning of torrent and where
     * stored bytes of this piece relatively to the beginning of the file. We need to store only bytes of current
     * file but can't copy extra bytes to avoid damage of other pieces data.
     */
    @Override
    public void write(int pieceIndex, int offset, ByteBuffer bufferStream) throws IOException {
        heldByPieces.add(pieceIndex);
        // The slot can differ from pieceIndex on a non-sparse file, and picking it may first move
        // another piece's data.
        int pieceIndexToStore = tryToGetBetterSlot(pieceIndex);
        occupiedSlots.put(pieceIndexToStore, pieceIndex);
        PieceToFileMapping mapping = pieces.get(pieceIndexToStore);
        if (mapping == null) {
            LOGGER.warn("Trying to write wrong piece {} to file {}", pieceIndexToStore, file);
        } else {
            //actual block size from piece length with offset
            int blockLength = bufferStream.capacity();
            //firstly we will take offset of a piece relative to the absolute offset.
            //then we should take into account the size of data we are going to send.
            long rawBlockStart = mapping.getFileOffset() - mapping.getPieceOffset() + offset;
            long rawBlockEnd = rawBlockStart + blockLength;
            long seek;
            int inBlockStart;
            if (rawBlockStart >= 0) {
                seek = rawBlockStart;
                inBlockStart = 0;
            } else {
                seek = 0;
                blockLength = (int) (blockLength + rawBlockStart);
                inBlockStart = (int) (-1L * rawBlockStart);
            }
            // Bytes past the file's size belong to the next file and are cut off, so data from
            // neighbouring files is never written into this one.
            if (rawBlockEnd > size) {
                blockLength = (int) (blockLength - (rawBlockEnd - size));
            }
            if (blockLength > 0) {
                openFileIfNecessary();
                long beforeWrite = System.currentTimeMillis();
                randomAccessFile.seek(seek);
                //We can't write all bytes in byte array because some additional bytes can be placed in the end.
                //In that case we can totally rewrite some other piece's data
                bufferStream.position(inBlockStart);
                bufferStream.limit(inBlockStart + blockLength);
                randomAccessFile.getChannel().write(bufferStream);
                // The length is refreshed after every write because the relocation threshold in
                // tryToGetBetterSlot depends on it.
                currentLength = randomAccessFile.length();
                long afterWrite = System.currentTimeMillis();
                if ((afterWrite - beforeWrite) > 1000) {
                    LOGGER.info("Write to file took {}, length {}", afterWrite - beforeWrite, blockLength);
                }
            }
        }
    }

    private void openFileIfNecessary() throws FileNotFoundException {
        if (randomAccessFile == null) {
            File parentFile = file.getParentFile();
            // Parent directories are created lazily on the first write, so reading a file that was
            // never written fails.
            if (!file.exists() && parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }
            LOGGER.debug("Opening file descriptor {}", file.getName());
            randomAccessFile = new RandomAccessFile(file, "rw");
        }
    }

    /**
     * Piece pass it's index in order to remove it from pieces that hold this file.
     * If there is no more pieces in pieces file will be closed.
     *
     * @param pieceIndex - piece index to remove; a negative index releases all holders.
     */
    @Override
    public void release(int pieceIndex) {
        if (pieceIndex >= 0) {
            heldByPieces.remove(pieceIndex);
        } else {
            heldByPieces.clear();
        }
        // The descriptor is closed only after the last holding piece releases it; it is set to
        // null even if close fails, so the next write reopens it.
        if (heldByPieces.isEmpty() && randomAccessFile != null) {
            try {
                LOGGER.debug("Releasing file descriptor {}", file.getName());
                randomAccessFile.close();
            } catch (IOException e) {
                LOGGER.error("RandomAccessFile {} don't want to close", file.getName());
            } finally {
                randomAccessFile = null;
            }
        }
    }

    /**
     * Each piece index is related to an offset in torrent. But if file size is less than pieceIndex * pieceLength
     * cause of file not supporting sparse matrix we should remap each piece to another place.
     *
     * @throws IOException - caused by moving an occupying piece back to its place.
     */
    private int tryToGetBetterSlot(int pieceIndex) throws IOException {
        // On a sparse-capable file every piece is written at its own offset, so no remapping
        // happens.
        if (!sparseCapable) {
            Integer occupiedIndex = relocatedPieces.get(pieceIndex);
            if (occupiedIndex != null) {
                pieceIndex = occupiedIndex;
            } else {
                PieceToFileMapping pieceMapping = pieces.get(pieceIndex);
                Integer occupant = occupiedSlots.get(pieceIndex);
                // The piece's own slot holds another piece's data, which has to be moved out
                // before this piece can use the slot.
                if (occupant != null && occupant != pieceIndex) {
                    //someone take our place. Kick him
                    putPieceInPlace(pieceIndex, occupant);
                }
                //check is the place where we want to place the current piece is collided.
                //in the ideal case we should have each slot occupied by only one piece
                // and the rest should be a chain of usages
                if (pieceMapping.getFileOffset() > currentLength + maxFileGrowth) {
                    int toOccupy = pieceIndex - 1;
                    while (true) {
                        PieceToFileMapping mapping = pieces.get(toOccupy);
                        // This assumes a lower piece within the limit exists in pieces; if none
                        // does, the loop reaches a missing index and throws.
                        if (mapping.getFileOffset() > currentLength + maxFileGrowth) {
                            toOccupy -= 1;
                        } else {
                            break;
                        }
                    }
                    while (true) {
                        // Occupied slots are skipped downward so two pieces never share one slot.
                        if (occupiedSlots.containsKey(toOccupy)) {
                            toOccupy -= 1;
                            LOGGER.info("Very strange behavior cause we are trying to extend file size but found occupied piece");
                        } else {
                            break;
                        }
                    }
                    relocatedPieces.put(pieceIndex, toOccupy);
                    LOGGER.debug(MarkerFactory.getMarker("RELOCATION"), "piece {} will be placed to the {} " +
                                    "current file length was {}({}pieces)",
                            pieceIndex, toOccupy, currentLength, currentLength / pieceLength);
                    // Subscribers are told that this file's relocation map changed, so the map can
                    // be persisted.
                    eventBus.post(new RelocationEvent(this.index));
                    pieceIndex = toOccupy;
                }
            }
        }
        return pieceIndex;
    }

    /**
     * Moves the data of rightIndex out of slot currentIndex into its best available slot. Any
     * piece occupying rightIndex's own slot is moved first, recursively.
     */
    private void putPieceInPlace(int currentIndex, int rightIndex) throws IOException {
        Integer occupiedSlot = occupiedSlots.get(rightIndex);
        if (occupiedSlot != null && occupiedSlot != rightIndex) {
            LOGGER.debug(MarkerFactory.getMarker("RELOCATION"), "Recursion! Moving {} to {}", rightIndex, occupiedSlot);
            putPieceInPlace(rightIndex, occupiedSlot);
        }
        // The old relocation is dropped so that tryToGetBetterSlot recomputes the slot from
        // scratch and may return the piece's own index.
        relocatedPieces.remove(rightIndex);
        int betterSlot = tryToGetBetterSlot(rightIndex);
        openFileIfNecessary();
        PieceToFileMapping fileMapping = pieces.get(betterSlot);
        randomAccessFile.seek(pieces.get(currentIndex).getFileOffset());
        FileChannel channel = randomAccessFile.getChannel();
        // The buffer is sized by the destination slot's length, so only that many bytes are copied
        // from the source slot.
        ByteBuffer buffer = ByteBuffer.allocate(fileMapping.getLength());
        channel.read(buffer);
        channel.position(fileMapping.getFileOffset());
        buffer.flip();
        channel.write(buffer);
        // The maps are updated only after the data copy succeeds; an IOException leaves
        // occupiedSlots unchanged.
        occupiedSlots.put(betterSlot, rightIndex);
        occupiedSlots.remove(currentIndex);
        eventBus.post(new RelocationEvent(this.index));
        LOGGER.debug(MarkerFactory.getMarker("RELOCATION"), "Relocated {}. From {} to {}",
                rightIndex,
                currentIndex,
                betterSlot);
    }

    @Override
    public int read(int pieceIndex, ByteBuffer buffer) throws IOException {
        // Reads follow the relocation map, so a moved piece is read from the slot where it is
        // actually stored.
        Integer realIndex = (relocatedPieces.containsKey(pieceIndex) ? relocatedPieces.get(pieceIndex) : pieceIndex);
        PieceToFileMapping mapping = pieces.get(realIndex);
        assert mapping != null;
        try (
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                FileChannel fileChannel = randomAccessFile.getChannel();
        ) {
            int position = buffer.position();
            // The read is limited to the piece's own length, not the slot's, so a short last piece
            // does not pull in extra bytes.
            buffer.limit(pieces.get(pieceIndex).getLength() + position);
            return fileChannel.read(buffer, mapping.getFileOffset());
        }
    }

    @Override
    public void read(int index, int offset, ByteBuffer buf) throws IOException {
        Integer realIndex = (relocatedPieces.containsKey(index) ? relocatedPieces.get(index) : index);
        PieceToFileMapping mapping = pieces.get(realIndex);
        assert mapping != null;
        //actual block size from piece length with offset
        int blockLength = buf.capacity();
        //firstly we will take offset of a piece relative to the absolute offset.
        //then we should take into account the size of data we are going to send.
        long rawBlockStart = mapping.getFileOffset() - mapping.getPieceOffset() + offset;
        long rawBlockEnd = rawBlockStart + blockLength;
        long seek;
        int inBlockStart;
        if (rawBlockStart >= 0) {
            seek = rawBlockStart;
            inBlockStart = 0;
        } else {
            seek = 0;
            blockLength = (int) (blockLength + rawBlockStart);
            inBlockStart = (int) (-1L * rawBlockStart);
        }
        if (rawBlockEnd > size) {
            blockLength = (int) (blockLength - (rawBlockEnd - size));
        }
        if (blockLength > 0) {
            try (
                    RandomAccessFile randomAccessFile = new RandomAccessFile(file.getCanonicalPath(), "r");
            ) {
                buf.position(inBlockStart);
                buf.limit(inBlockStart + blockLength);
                randomAccessFile.getChannel().read(buf, seek);
            }
        }
    }

    @Override
    public boolean hasRelocations() {
        return !relocatedPieces.isEmpty();
    }

    @Override
    public Map<Integer, Integer> getRelocatedPieces() {
        // This returns the live map, so changes made by the caller affect relocation decisions.
        return relocatedPieces;
    }

    Collection<Integer> getAffectedPieces() {
        return pieces.keySet();
    }

    @Override
    public Collection<PieceToFileMapping> getMappings() {
        return pieces.values();
    }

    @Override
    public File getFile() {
        return file;
    }
}
