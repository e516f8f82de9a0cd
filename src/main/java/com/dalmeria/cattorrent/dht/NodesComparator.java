package com.dalmeria.cattorrent.dht;

import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Node;

import java.util.Comparator;

/**
 * Orders nodes by XOR difference to the given hash, descending. Ties go to the reversed id string,
 * so only equal nodes compare as 0, as TreeSet requires.
 */
public class NodesComparator implements Comparator<Node> {
    private final NodeId hash;

    protected NodesComparator(NodeId hash) {
        this.hash = hash;
    }

    @Override
    public int compare(Node o1, Node o2) {
        final int difference1 = o1.getId().distance(hash);
        final int difference2 = o2.getId().distance(hash);
        // The difference is subtracted as an int, which is fine as long as distance returns
        // small non-negative values.
        return difference1 == difference2 ? (o1.equals(o2) ? 0 : o2.getId().asString().compareTo(o1.getId().asString())) : difference2 - difference1;
    }
}
