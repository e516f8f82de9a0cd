/*
 * Names the three DHT query kinds; toString returns each one's wire name, such as find_node.
 */
package com.dalmeria.cattorrent.dht.model;

public enum QueryType {
    PING("ping"),
    FIND_NODE("find_node"),
    GET_PEERS("get_peers");

    private final String value;

    QueryType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
