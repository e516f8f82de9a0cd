/*
 * Immutable ping query carrying only the querying node's id.
 */
package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.NodeId;

public class PingQuery {

    private final NodeId nodeId;

    public PingQuery(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }
}
