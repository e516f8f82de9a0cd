/*
 * Wraps a peer's socket address. Equality and hash use only that address, so peers found twice at
 * one address collapse in a set.
 */
package com.dalmeria.cattorrent.dht.model;

import java.net.InetSocketAddress;

public class Peer {

    private final InetSocketAddress address;

    public Peer(InetSocketAddress address) {
        this.address = address;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Peer peer = (Peer) o;

        return address.equals(peer.address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return "Peer{" +
                "socketAddress=" + address +
                '}';
    }
}
