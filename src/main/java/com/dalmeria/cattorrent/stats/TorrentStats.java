/*
 * Write side of a torrent's figures, covering name, comment, download path and byte totals; in
 * TorrentStatistics the add methods return the updated total.
 */
package com.dalmeria.cattorrent.stats;

import com.dalmeria.cattorrent.storage.HierarchicalUri;

public interface TorrentStats {
    HierarchicalUri getDownloadPath();
    void setDownloadPath(HierarchicalUri downloadPath);
    void setName(String name);
    long getFreeSpace();
    void setComment(String comment);
    void setDownloaded(long downloaded);
    long addDownloaded(long value);
    void setSize(long size);
    long addSize(long value);

}
