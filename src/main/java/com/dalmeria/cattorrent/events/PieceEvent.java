package com.dalmeria.cattorrent.events;

/**
 * A verified piece of a torrent: its info hash, piece index and byte count.
 */
public class PieceEvent {
    private final String infoHash;
    private final int piece;
    private final int bytes;

    public PieceEvent(String infoHash, int piece, int bytes) {
        this.infoHash = infoHash;
        this.piece = piece;
        this.bytes = bytes;
    }

    public String getInfoHash() {
        return infoHash;
    }

    /**
     * Returns the info hash, since there is no separate name field.
     */
    public String getName() {
        return infoHash;
    }

    public int getPiece() {
        return piece;
    }

    /**
     * The byte count given at construction; it is never recomputed here.
     */
    public int getBytes() {
        return bytes;
    }
}
