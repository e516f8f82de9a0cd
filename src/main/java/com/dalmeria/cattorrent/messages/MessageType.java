package com.dalmeria.cattorrent.messages;

/**
 * Peer wire message types with their BEP-3 ids; the handshake carries no id.
 */
public enum MessageType {
    CHOKE(0),
    UNCHOKE(1),
    INTERESTED(2),
    NOT_INTERESTED(3),
    HAVE(4),
    BIT_FIELD(5),
    REQUEST(6),
    PIECE(7),
    /**
     * EXTENDED uses id 20 from the extension protocol, not one of the core ids.
     */
    EXTENDED(20),
    /**
     * -1 is not a wire id; it only marks the handshake, which carries no id byte.
     */
    HANDSHAKE(-1);

    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
