/*
 * Contract for one file's share of a torrent, which FileStorage drives by piece index and whose
 * mappings, index and relocated pieces it reads.
 */
package com.dalmeria.cattorrent.common.storage;

import com.dalmeria.cattorrent.common.model.PieceToFileMapping;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

public interface TorrentFileHandler {

    void write(int pieceIndex, int offsetInBlock, ByteBuffer buffer) throws IOException;

    void release(int pieceIdx);

    int read(int pieceIdx, ByteBuffer buffer) throws IOException;

    void read(int pieceIdx, int offsetInBlock, ByteBuffer buffer) throws IOException;

    File getFile();

    Collection<PieceToFileMapping> getMappings();

    boolean hasRelocations();

    /**
     * Piece index to location index, the pairs FileStorage saves for this file.
     */
    Map<Integer, Integer> getRelocatedPieces();

    int getIndex();
}
