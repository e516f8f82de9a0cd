package com.dalmeria.cattorrent.storage;

import com.dalmeria.cattorrent.common.model.PieceToFileMapping;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;

/**
 * Piece abstraction over the File.
 * It is required in order to have ability to move pieces within file on the fly<br>
 */
public interface PieceStorage {
    /**
     * Index of the file within the torrent that this storage serves.
     */
    int getIndex();

    /**
     * A negative index releases every held piece; the channel closes once no piece is held.
     */
    void release(int pieceIndex);

    void write(int pieceIndex, int offset, ByteBuffer readBuffer) throws IOException;

    void setFile(HierarchicalUri file);

    int read(int pieceIndex, int offset, ByteBuffer buffer) throws IOException;

    /**
     * Drops the relocation of a completed piece so that it is read from its own slot again.
     */
    void removeRelocation(int completed);

    Collection<PieceToFileMapping> getPieces();

    void evict(int pieceIndex);

    HierarchicalUri getFile();

    /**
     * Marks a piece as in use so that release of other pieces keeps the channel open.
     */
    void hold(int pieceIndex);
}
