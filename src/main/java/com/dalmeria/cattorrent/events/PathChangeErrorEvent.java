/*
 * An immutable event holding a torrent's info hash and a cause text; only the cause has a getter.
 */
package com.dalmeria.cattorrent.events;

public class PathChangeErrorEvent {
    private final String infoHash;
    private final String cause;

    public PathChangeErrorEvent(String infoHash, String cause) {
        this.infoHash = infoHash;
        this.cause = cause;
    }

    public String getCause() {
        return cause;
    }
}
