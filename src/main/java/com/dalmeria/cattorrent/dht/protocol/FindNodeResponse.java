/*
 * Response to a find_node query holding the responder's id and the nodes it returned.
 */
package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.Peer;

import java.util.Collection;

public class FindNodeResponse implements DHTPacket {

    private final NodeId nodeId;
    private final Collection<Node> nodes;

    public FindNodeResponse(NodeId nodeId, Collection<Node> nodes) {
        this.nodeId = nodeId;
        this.nodes = nodes;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    @Override
    public Collection<Peer> getPeers() {
        // Returns null, not an empty collection, so code reading peers through DHTPacket must
        // null-check this type.
        return null;
    }

    @Override
    public Collection<Node> getNodes() {
        return nodes;
    }
}
