/*
 * Base type for piece events, holding a piece index and a torrent's info hash string.
 */
package com.dalmeria.cattorrent.common.events;

public class PieceEvent {
    protected final int index;
    protected final String infoHashString;

    public PieceEvent(int index, String infoHashString) {
        this.index = index;
        this.infoHashString = infoHashString;
    }

    public String getInfoHashString() {
        return infoHashString;
    }

    public int getIndex() {
        return index;
    }
}
