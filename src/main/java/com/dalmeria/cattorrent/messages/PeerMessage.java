package com.dalmeria.cattorrent.messages;

/**
 * Marker interface for peer messages.
 */
public interface PeerMessage extends Message {
}
