/*
 * Carries an I/O error report: its error type, the torrent's info hash, the file concerned and a
 * piece index and offset, all set once in the constructor and exposed only through getters.
 */
package com.dalmeria.cattorrent.common.events;

import com.dalmeria.cattorrent.common.model.ErrorType;

import java.io.File;

public class IOErrorEvent {
    private final ErrorType errorType;
    private final String infoHash;
    private final File file;
    private final int pieceIndex;
    private final int pieceOffset;

    public IOErrorEvent(ErrorType errorType, String infoHash, File file, int pieceIndex, int pieceOffset) {
        this.errorType = errorType;
        this.infoHash = infoHash;
        this.file = file;
        this.pieceIndex = pieceIndex;
        this.pieceOffset = pieceOffset;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public File getFile() {
        return file;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    public int getPieceOffset() {
        return pieceOffset;
    }
}
