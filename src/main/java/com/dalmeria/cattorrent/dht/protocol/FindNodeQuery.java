package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.Key;

public class FindNodeQuery {

    private final Key nodeId;
    private final Key targetNodeId;

    public FindNodeQuery(Key nodeId, Key targetNodeId) {
        this.nodeId = nodeId;
        this.targetNodeId = targetNodeId;
    }


    public Key getNodeId() {
        return nodeId;
    }

    public Key getTargetNodeId() {
        return targetNodeId;
    }
}
