/*
 * A PieceEvent subtype carrying the same info hash, piece index and byte count.
 */
package com.dalmeria.cattorrent.events;

public class NewPieceEvent extends PieceEvent {
    public NewPieceEvent(String infoHash, int piece, int bytes) {
        super(infoHash, piece, bytes);
    }
}
