/*
 * Carries only the info hash of the torrent whose peer disconnected.
 */
package com.dalmeria.cattorrent.common.events;

public class PeerDisconnectedEvent {
    private final String infoHash;

    public PeerDisconnectedEvent(String infoHash) {
        this.infoHash = infoHash;
    }

    public String getInfoHash() {
        return infoHash;
    }
}
