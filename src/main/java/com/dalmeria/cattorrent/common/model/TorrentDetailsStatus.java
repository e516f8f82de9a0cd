/*
 * Serializable detail snapshot of one torrent, pairing its infohash, download path, name and
 * single-file flag with per-file TorrentFileStatus and per-peer PeerStatus lists.
 */
package com.dalmeria.cattorrent.common.model;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("unused")
public class TorrentDetailsStatus implements Serializable {
    private final String infohash;
    private final String downloadPath;
    private final boolean singleFile;
    private final String name;
    private final List<TorrentFileStatus> fileStatuses;
    private final List<PeerStatus> peerStatuses;

    /**
     * The two lists are kept by reference, not copied, so later changes the caller makes to them
     * show through the getters; nothing is checked for null.
     */
    public TorrentDetailsStatus(String infohash,
                                String downloadPath,
                                boolean singleFile, String name,
                                List<TorrentFileStatus> fileStatuses,
                                List<PeerStatus> peerStatuses) {
        this.infohash = infohash;
        this.downloadPath = downloadPath;
        this.singleFile = singleFile;
        this.name = name;
        this.fileStatuses = fileStatuses;
        this.peerStatuses = peerStatuses;
    }

    public String getInfohash() {
        return infohash;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public List<TorrentFileStatus> getFileStatuses() {
        return fileStatuses;
    }

    public List<PeerStatus> getPeerStatuses() {
        return peerStatuses;
    }

    public boolean isSingleFile() {
        return singleFile;
    }

    public String getName() {
        return name;
    }
}
