/*
 * Immutable get_peers query data: the asking node's id and the info hash, both held as plain
 * strings.
 */
package com.dalmeria.cattorrent.dht.protocol;

public class GetPeersQuery {

    private final String nodeId;
    private final String infoHash;

    public GetPeersQuery(String nodeId, String infoHash) {
        this.nodeId = nodeId;
        this.infoHash = infoHash;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getInfoHash() {
        return infoHash;
    }
}
