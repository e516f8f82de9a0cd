package com.dalmeria.cattorrent.dht.engine;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

public interface DhtListener {

    /**
     * Called when a request got no answer in time; the node should leave the routing table.
     */
    void onRequestTimeout(SessionId sessionId, Node node);

    /**
     * Called with the result of a find_node request made for this session.
     */
    void onFindNodeResponse(SessionId sessionId, FindNodeResponse response);

    void onGetPeersResponse(SessionId sessionId, GetPeersResponse response);

    void onPingResponse(SessionId sessionId, PingResponse response);
}
