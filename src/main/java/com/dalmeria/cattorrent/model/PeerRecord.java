package com.dalmeria.cattorrent.model;

import java.net.SocketAddress;

/**
 * A peer address with the time it was recorded.
 */
public class PeerRecord extends com.dalmeria.cattorrent.common.model.PeerInfo {

    public PeerRecord(SocketAddress address) {
        // All state, including the recorded time, is held by the PeerInfo superclass.
        super(address);
    }

    /**
     * Wall-clock milliseconds of construction.
     */
    public long getTimestamp() {
        return getLastContact();
    }
}
