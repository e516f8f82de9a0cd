/*
 * An immutable event carrying a storage error, the torrent's info hash, the file, and the piece
 * index and offset involved; only the reason has a getter.
 */
package com.dalmeria.cattorrent.events;

import com.dalmeria.cattorrent.model.StorageError;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

public class IOErrorEvent {
    private final StorageError reason;
    private final String infoHash;
    private final HierarchicalUri file;
    private final int pieceIndex;
    private final int pieceOffset;

    public IOErrorEvent(StorageError reason, String infoHash, HierarchicalUri file, int pieceIndex, int pieceOffset) {
        this.reason = reason;
        this.infoHash = infoHash;
        this.file = file;
        this.pieceIndex = pieceIndex;
        this.pieceOffset = pieceOffset;
    }

    public StorageError getReason() {
        return reason;
    }
}
