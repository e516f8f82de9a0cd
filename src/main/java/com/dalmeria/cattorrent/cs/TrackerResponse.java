package com.dalmeria.cattorrent.cs;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;

import java.util.Collection;

public class TrackerResponse {
    private final NodeId torrent;
    private final Collection<Node> peers;

    public TrackerResponse(final NodeId torrent, final Collection<Node> peers) {
        this.torrent = torrent;
        this.peers = peers;
    }

    public NodeId getTorrent() {
        return torrent;
    }

    public Collection<Node> getPeers() {
        return peers;
    }
}
