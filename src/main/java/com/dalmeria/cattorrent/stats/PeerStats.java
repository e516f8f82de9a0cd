package com.dalmeria.cattorrent.stats;

/**
 * Setters for live swarm figures; each call replaces the previous value.
 */
public interface PeerStats {
    void setActivePeers(int activePeers);

    void setDownloadSpeed(long downloadSpeed);

    void setPeers(int peers);

    void setUploadSpeed(long uploadSpeed);
}
