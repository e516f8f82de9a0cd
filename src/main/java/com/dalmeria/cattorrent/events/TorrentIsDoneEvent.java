/*
 * An immutable event holding one torrent's info hash, read with getInfoHash.
 */
package com.dalmeria.cattorrent.events;

public class TorrentIsDoneEvent {
    private final String infoHash;

    public TorrentIsDoneEvent(String infoHash) {
        this.infoHash = infoHash;
    }

    public String getInfoHash() {
        return infoHash;
    }
}
