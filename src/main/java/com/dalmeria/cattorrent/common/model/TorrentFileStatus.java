/*
 * Serializable snapshot of one file in a torrent: its index, path, total size, bytes downloaded so
 * far and a downloading flag, all fixed at construction.
 */
package com.dalmeria.cattorrent.common.model;

import java.io.Serializable;

public class TorrentFileStatus implements Serializable {
    private final int index;
    private final String path;
    private final long size;
    private final long downloaded;
    private final boolean isDownloading;

    /**
     * No relation between downloaded and size is enforced, so downloaded may exceed size or be
     * negative if passed that way.
     */
    public TorrentFileStatus(int index, String path, long size, long downloaded, boolean isDownloading) {
        this.index = index;
        this.path = path;
        this.size = size;
        this.downloaded = downloaded;
        this.isDownloading = isDownloading;
    }

    public int getIndex() {
        return index;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public boolean isDownloading() {
        return isDownloading;
    }
}
