/*
 * Orders nodes for TreeSets and sorts relative to one fixed id: larger distance() values to that
 * id come first, and nodes at equal distance are ordered by their id strings in reverse.
 */
package com.dalmeria.cattorrent.dht;

import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;

import java.util.Comparator;

/**
 * Orders nodes by distance() to the local id, largest value first, then by id.
 *
 */

public class DistanceComparator implements Comparator {

    private final NodeId localId;

    protected DistanceComparator(final NodeId localId) {
        this.localId = localId;
    }

    /**
     * Example: distances 7 and 3 give 3 - 7 = -4, so the node at 7 sorts first. The method returns
     * 0 only for equal nodes.
     */
    public int compareDistance(final Node n1, final Node n2) {
        int d1 = n1.getId().distance(localId);
        int d2 = n2.getId().distance(localId);
        if (d1 == d2)
            if (n1.equals(n2))
                return 0;
            else    // Lexicographically
                return n2.getId().asString().compareTo(n1.getId().asString());
        else
            return d2 - d1;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareDistance((Node)o1, (Node)o2);
    }
}
