/*
 * An immutable event holding one torrent's info hash, read with getInfoHash.
 */
package com.dalmeria.cattorrent.events;

public class MetadataCompleteEvent {
    private final String infoHash;

    public MetadataCompleteEvent(String infoHash) {
        this.infoHash = infoHash;
    }

    public String getInfoHash() {
        return infoHash;
    }
}
