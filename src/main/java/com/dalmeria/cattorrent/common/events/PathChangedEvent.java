/*
 * Carries a torrent's info hash with its old and new paths after a path change, all held in final
 * fields.
 */
package com.dalmeria.cattorrent.common.events;

import java.io.File;

public class PathChangedEvent {
    private final String infoHash;
    private final File oldPath;
    private final File newPath;

    public PathChangedEvent(String infoHash, File oldPath, File newPath) {
        this.infoHash = infoHash;
        this.oldPath = oldPath;
        this.newPath = newPath;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public File getOldPath() {
        return oldPath;
    }

    public File getNewPath() {
        return newPath;
    }
}
