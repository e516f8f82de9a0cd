package com.dalmeria.cattorrent.events;

/**
 * A piece of a file was placed at (ADD) or removed from (REMOVE) a slot position in that file.
 */
public class PieceRelocationEvent {
    public enum Type {ADD, REMOVE}

    private final Type type;
    private final int fileIndex;
    private final int pieceIndex;
    private final int position;

    /**
     * Immutable: type, file, piece and position are set once here and only read afterwards. Moving
     * a piece takes one ADD and one REMOVE.
     */
    public PieceRelocationEvent(Type type, int fileIndex, int pieceIndex, int position) {
        this.type = type;
        this.fileIndex = fileIndex;
        this.pieceIndex = pieceIndex;
        this.position = position;
    }

    public Type getType() {
        return type;
    }

    public int getFileIndex() {
        return fileIndex;
    }

    public int getPieceIndex() {
        return pieceIndex;
    }

    public int getPosition() {
        return position;
    }
}
