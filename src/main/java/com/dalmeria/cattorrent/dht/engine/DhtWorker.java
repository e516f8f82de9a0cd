/*
 * Declares callbacks through which ping, get_peers and find_node replies, and failures tied to a
 * node, reach a worker, each tagged with a SessionId.
 */
package com.dalmeria.cattorrent.dht.engine;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

public interface DhtWorker {

    /**
     * Interface fields are implicitly public static final, so every implementation shares these
     * values.
     */
    int K = 16;


    int PARALLEL_REQUESTS = 50;

    void responsePing(SessionId sessionId, PingResponse pingResponse);

    void responseGetPeers(SessionId sessionId, GetPeersResponse getPeersResponse);

    void responseFindNode(SessionId sessionId, FindNodeResponse findNodeResponse);

    /**
     * Reports a failure for the session together with the node involved.
     */
    void fail(SessionId sessionId, Node node);

}
