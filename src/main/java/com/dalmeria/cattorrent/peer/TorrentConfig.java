/*
 * A mutable holder of one torrent's settings: they are set in the constructor and replaced by
 * setters. The given objects are kept as references without copying, so changes a caller makes to
 * the passed BitSet show here. toBitString renders the file selection as text of '0' and '1'.
 */
package com.dalmeria.cattorrent.peer;

import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.model.TorrentState;

import java.util.BitSet;

/**
 * The stored settings of one torrent: its download folder, its state, the files selected for
 * download as a bit set and the sequential download flag.
 */
public class TorrentConfig {
    private HierarchicalUri downloadPath;
    private TorrentState state;
    /**
     * toBitString writes bit i as character i.
     */
    private BitSet filesToDownload;
    private boolean sequentialDownload;

    public TorrentConfig(HierarchicalUri downloadPath, TorrentState state, BitSet filesToDownload, boolean sequentialDownload) {
        this.downloadPath = downloadPath;
        this.state = state;
        this.filesToDownload = filesToDownload;
        this.sequentialDownload = sequentialDownload;
    }

    public HierarchicalUri getDownloadPath() {
        return downloadPath;
    }

    public void setState(TorrentState state) {
        this.state = state;
    }

    public void setDownloadPath(HierarchicalUri downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setFilesToDownload(BitSet filesToDownload) {
        this.filesToDownload = filesToDownload;
    }

    public void setSequentialDownload(boolean sequentialDownload) {
        this.sequentialDownload = sequentialDownload;
    }

    public TorrentState getState() {
        return state;
    }

    public BitSet getFilesToDownload() {
        return filesToDownload;
    }

    public String toBitString() {
        // BitSet.length is one past the highest set bit, so unselected files at the end are not
        // written. Bits {0, 2} give "101" even for five files, and an empty set gives "".
        StringBuilder bitStr = new StringBuilder(filesToDownload.length());
        for (int i = 0; i < filesToDownload.length(); i++) {
            bitStr.append(filesToDownload.get(i) ? "1" : "0");
        }

        return bitStr.toString();
    }

    public boolean isSequentialDownload() {
        return sequentialDownload;
    }
}
