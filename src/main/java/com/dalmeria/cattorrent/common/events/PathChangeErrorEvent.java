/*
 * Carries a torrent's info hash and a text cause for a failed path change.
 */
package com.dalmeria.cattorrent.common.events;

public class PathChangeErrorEvent {
    private final String infoHash;
    private final String cause;

    public PathChangeErrorEvent(String infoHash, String cause) {
        this.infoHash = infoHash;
        this.cause = cause;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public String getCause() {
        return cause;
    }
}
