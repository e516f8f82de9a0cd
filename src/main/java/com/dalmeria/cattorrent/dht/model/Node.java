/*
 * Represents a DHT contact: a NodeId plus a socket address, with a last-seen time that the routing
 * table uses to decide when to ping it again.
 */
package com.dalmeria.cattorrent.dht.model;

import java.net.InetSocketAddress;

public class Node {

    private static final long NODE_LIVE_THRESHOLD_MS = 15 * 60 * 1000L;

    private long lastSeen = System.currentTimeMillis();
    private final NodeId id;
    private final InetSocketAddress address;
    /**
     * Precomputed from the id and the address, which matches equals, since equals needs both to
     * agree.
     */
    private final int hash;

    public Node(NodeId id, InetSocketAddress address) {
        this.id = id;
        this.address = address;
        this.hash = id.hashCode() * 31 + address.hashCode();
    }

    public NodeId getId() {
        return id;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void markSeen() {
        lastSeen = System.currentTimeMillis();
    }

    /**
     * A node is stale once more than 15 minutes have passed since creation or the last markSeen.
     * For example, lastSeen 0 and now 900001 give 1 > 0, so the node is stale.
     */
    public boolean isStale() {
        return System.currentTimeMillis() - (lastSeen + NODE_LIVE_THRESHOLD_MS) > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Node node = (Node) o;

        if (!id.equals(node.id)) return false;
        return address.equals(node.address);
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override
    public String toString() {
        return "Node{" +
                "id=" + id +
                ", socketAddress=" + address +
                '}';
    }
}
