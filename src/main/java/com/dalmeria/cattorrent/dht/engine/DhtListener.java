package com.dalmeria.cattorrent.dht.engine;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.cs.TorrentInfo;
import com.dalmeria.cattorrent.cs.TorrentRef;
import com.dalmeria.cattorrent.cs.TrackerResponse;

public interface DhtListener {

    /**
     * Called when a request got no answer in time; the node should leave the routing table.
     */
    void onRequestTimeout(SessionId sessionId, Node node);

    /**
     * Called with the result of a find_node request made for this session.
     */
    void onFindNodeResponse(SessionId sessionId, TrackerResponse response);

    void onGetPeersResponse(SessionId sessionId, TorrentInfo response);

    void onPingResponse(SessionId sessionId, TorrentRef response);
}
