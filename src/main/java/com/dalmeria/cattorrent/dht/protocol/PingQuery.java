package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.Key;

public class PingQuery {

    private final Key nodeId;

    public PingQuery(Key nodeId) {
        this.nodeId = nodeId;
    }

    public Key getNodeId() {
        return nodeId;
    }
}
