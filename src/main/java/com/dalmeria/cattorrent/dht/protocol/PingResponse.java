/*
 * Ping reply holding only the responder's id; as a DHTPacket it carries no contacts.
 */
package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.Peer;

import java.util.Collection;
import java.util.Collections;

public class PingResponse implements DHTPacket {

    private final NodeId nodeId;

    public PingResponse(NodeId nodeId) {
        this.nodeId = nodeId;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    @Override
    public Collection<Peer> getPeers() {
        // Returns an immutable empty list rather than null, so callers can iterate it without a
        // check.
        return Collections.emptyList();
    }

    @Override
    public Collection<Node> getNodes() {
        return Collections.emptyList();
    }
}
