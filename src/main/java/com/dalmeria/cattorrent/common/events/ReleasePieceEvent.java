/*
 * Piece event with the same fields as PieceEvent and no additions.
 */
package com.dalmeria.cattorrent.common.events;

public class ReleasePieceEvent extends PieceEvent {

    public ReleasePieceEvent(int index, String infoHashString) {
        super(index, infoHashString);
    }

}
