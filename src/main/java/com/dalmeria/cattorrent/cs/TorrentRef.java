package com.dalmeria.cattorrent.cs;

import com.dalmeria.cattorrent.dht.model.NodeId;

public class TorrentRef {
    private final NodeId torrent;

    public TorrentRef(final NodeId torrent) {
        this.torrent = torrent;
    }

    public NodeId getTorrent() {
        return torrent;
    }
}
