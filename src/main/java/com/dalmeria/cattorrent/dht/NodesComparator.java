package com.dalmeria.cattorrent.dht;

import com.dalmeria.cattorrent.dht.model.Key;
import com.dalmeria.cattorrent.dht.model.Node;

import java.util.Comparator;

/**
 * Orders nodes by XOR difference to the given hash, descending. Ties go to the reversed id string,
 * so only equal nodes compare as 0, as TreeSet requires.
 */
public class NodesComparator implements Comparator<Node> {
    private final Key hash;

    protected NodesComparator(Key hash) {
        this.hash = hash;
    }

    @Override
    public int compare(Node o1, Node o2) {
        final int difference1 = o1.getId().xorDifference(hash);
        final int difference2 = o2.getId().xorDifference(hash);
        // The difference is subtracted as an int, which is fine as long as xorDifference returns
        // small non-negative values.
        return difference1 == difference2 ? (o1.equals(o2) ? 0 : o2.getId().getIdString().compareTo(o1.getId().getIdString())) : difference2 - difference1;
    }
}
