/*
 * Common read view of DHT responses that can carry contact nodes and peers.
 */
package com.dalmeria.cattorrent.dht.protocol;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.Peer;

import java.util.Collection;

public interface DHTPacket {

    Collection<Node> getNodes();

    Collection<Peer> getPeers();

}
