/*
 * Wraps a peer's socket address together with the time the object was created, and gives it
 * identity by address alone so it can serve as a hash key.
 */
package com.dalmeria.cattorrent.common.model;

import java.net.SocketAddress;

public class PeerInfo {

    private final SocketAddress address;
    /**
     * Milliseconds since the epoch, set once in the constructor; within this class only the
     * constructor assigns it.
     */
    private long lastContact;

    public PeerInfo(SocketAddress address) {
        this.address = address;
        this.lastContact = System.currentTimeMillis();
    }

    public SocketAddress getAddress() {
        return address;
    }

    public long getLastContact() {
        return lastContact;
    }

    /**
     * Two peers with the same address are equal even when their lastContact differs; a null
     * address throws here and in hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PeerInfo peerInfo = (PeerInfo) o;
        return address.equals(peerInfo.address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }
}
