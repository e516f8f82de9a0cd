/*
 * Response to a get_peers query with the responder's id, a token, and peer values and nodes,
 * either of which may be null.
 */
package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.Peer;

import java.util.Collection;

import javax.annotation.Nullable;

public class GetPeersResponse implements DHTPacket {

    private final NodeId nodeId;
    private final String token;
    @Nullable private final Collection<Peer> values;
    @Nullable private final Collection<Node> nodes;

    /**
     * Arguments come as nodes then values; both collections are stored as passed without copying,
     * and a null one comes back as null from its getter.
     */
    public GetPeersResponse(NodeId nodeId, String token, Collection<Node> nodes, Collection<Peer> values) {
        this.nodeId = nodeId;
        this.token = token;
        this.values = values;
        this.nodes = nodes;
    }

    public NodeId getNodeId() {
        return nodeId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public Collection<Peer> getPeers() {
        return values;
    }

    @Override
    public Collection<Node> getNodes() {
        return nodes;
    }
}
