package com.dalmeria.cattorrent.stats;

/**
 * Setters for live swarm figures; each call replaces the previous value. The getters give the
 * bytes done and the bytes selected, which announces report.
 */
public interface PeerStats {
    void setActivePeers(int activePeers);

    long getDownloaded();

    long getSize();

    void setDownloadSpeed(long downloadSpeed);

    void setPeers(int peers);

    void setUploadSpeed(long uploadSpeed);
}
