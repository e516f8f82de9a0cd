/*
 * Piece event built with the info hash first, then reordered for the superclass.
 */
package com.dalmeria.cattorrent.common.events;

public class NewPieceEvent extends PieceEvent {

    public NewPieceEvent(String infoHashString, int index) {
        super(index, infoHashString);
    }

}
