/*
 * Carries the info hash string of a torrent reported as done.
 */
package com.dalmeria.cattorrent.common.events;

public class TorrentIsDoneEvent {

    private final String infoHashString;

    public TorrentIsDoneEvent(String infoHashString) {
        this.infoHashString = infoHashString;
    }

    public String getInfoHashString() {
        return infoHashString;
    }
}
