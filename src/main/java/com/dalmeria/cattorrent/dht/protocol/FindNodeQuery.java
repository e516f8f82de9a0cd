/*
 * Immutable find_node query data: the querying node's id and the target id being looked up, both
 * set at construction.
 */
package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.NodeId;

public class FindNodeQuery {

    private final NodeId nodeId;
    private final NodeId targetNodeId;

    public FindNodeQuery(NodeId nodeId, NodeId targetNodeId) {
        this.nodeId = nodeId;
        this.targetNodeId = targetNodeId;
    }


    public NodeId getNodeId() {
        return nodeId;
    }

    public NodeId getTargetNodeId() {
        return targetNodeId;
    }
}
