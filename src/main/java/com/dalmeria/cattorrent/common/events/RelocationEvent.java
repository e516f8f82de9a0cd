/*
 * Carries a single file index and no torrent identifier.
 */
package com.dalmeria.cattorrent.common.events;

public class RelocationEvent {

    private final int fileIndex;

    public RelocationEvent(int fileIndex) {
        this.fileIndex = fileIndex;
    }

    public int getFileIndex() {
        return fileIndex;
    }
}
