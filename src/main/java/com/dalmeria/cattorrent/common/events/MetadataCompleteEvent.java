/*
 * Carries the info hash string of a torrent whose metadata is reported complete.
 */
package com.dalmeria.cattorrent.common.events;

public class MetadataCompleteEvent {

    private final String infoHashString;

    public MetadataCompleteEvent(String infoHashString) {
        this.infoHashString = infoHashString;
    }

    public String getInfoHashString() {
        return infoHashString;
    }
}
