package com.dalmeria.cattorrent.cs;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Peer;

import java.util.Collection;

public class TorrentInfo {
    private final NodeId torrent;
    private final String name;
    private final Collection<Peer> files;
    private final Collection<Node> peers;

    public TorrentInfo(final NodeId torrent, final String name,  final Collection<Node> peers, final Collection<Peer> files) {
        this.torrent = torrent;
        this.name = name;
        this.files = files;
        this.peers = peers;
    }

    public Collection<Peer> getFiles() {
        return files;
    }

    public Collection<Node> getPeers() {
        return peers;
    }
}
