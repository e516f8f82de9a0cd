/*
 * Immutable holder for an announce_peer request: the sender's node id, the info hash, the
 * announced port and a token, each exposed through a getter.
 */
package com.dalmeria.cattorrent.dht.protocol;

public class AnnouncePeerRequest {

    private final String nodeId;
    private final String infoHash;
    /**
     * Fixed at 1 for every instance; no constructor argument sets it, so getImpliedPort always
     * returns 1.
     */
    private final byte impliedPort = 1;
    private final int port;
    private final String token;

    public AnnouncePeerRequest(String nodeId, String infoHash, int port, String token) {
        this.nodeId = nodeId;
        this.infoHash = infoHash;
        this.port = port;
        this.token = token;
    }

    public String getNodeId() {
        return nodeId;
    }

    public byte getImpliedPort() {
        return impliedPort;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public int getPort() {
        return port;
    }

    public String getToken() {
        return token;
    }
}
