/*
 * Keeps the DHT routing table as a list of buckets ordered by NodeId.distance from the local id,
 * and answers closest-node queries from it. As a DhtListener it receives ping and find_node
 * replies to requests it sent through the dispatcher, and matches them to nodes through
 * pendingRequests. It removes nodes whose requests time out. A scheduled task pings stale nodes
 * again and sends find_node to fill buckets that are not full, taking the same tree lock that
 * guards the other state changes.
 */
package com.dalmeria.cattorrent.dht.model;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.dht.DhtDispatcher;
import com.dalmeria.cattorrent.dht.engine.DhtListener;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeTree implements DhtListener {

    private static final Logger LOG = LoggerFactory.getLogger(NodeTree.class);

    private final NodeId localId;
    private final DhtDispatcher handler;

    /**
     * Ordered by ascending prefix; the last bucket always has prefix 160 and is the only one that
     * splits. A bucket holds nodes whose distance is at least the previous bucket's prefix and
     * below its own, and the last bucket also takes distance 160.
     */
    private final List<Bucket> buckets = new ArrayList<>();
    /**
     * Maps each outstanding ping or find_node session to the node it was sent to, so that replies
     * can be tied back to a table entry.
     */
    private final Map<SessionId, Node> pendingRequests = new HashMap<>();

    private final ScheduledExecutorService refreshExecutor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
            .setNameFormat("NodeTreeRefresher-%d")
            .build()
            );

    public NodeTree(NodeId localId, DhtDispatcher handler) {
        this.localId = localId;
        this.handler = handler;
        buckets.add(new Bucket(160));
        refreshExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (NodeTree.this) {
                        for (Bucket bucket: buckets) {
                            for (Node n: bucket.getNodes()) {
                                // Runs one minute after construction, then every five minutes. A
                                // stale node is not pinged while any request to it is still
                                // pending.
                                if (n.isStale() && !pendingRequests.containsValue(n)) {
                                    SessionId sessionId = handler.ping(n, NodeTree.this);
                                    pendingRequests.put(sessionId, n);
                                }
                            }
                            if (!bucket.isFull()) {
                                // For a bucket that is not full, a random key sharing prefix/8
                                // whole bytes with the local id is looked up. The query goes to
                                // the bucket's own nodes or, when the bucket is empty, to the
                                // closest nodes in the whole tree.
                                NodeId searchKey = localId.withPrefixLength(bucket.getPrefix());
                                Collection<Node> nodes = bucket.isEmpty() ? findClosest(searchKey) : bucket.getNodes();
                                for (Node n : nodes) {
                                    SessionId sessionId = handler.findNode(searchKey, n, NodeTree.this);
                                    pendingRequests.put(sessionId, n);
                                }
                            }
                        }
                        LOG.info(NodeTree.this.toString());
                    }
                } catch (IOException | InvalidBEncodingException e) {
                    LOG.error("Error during NodeTree refresh", e);
                }
            }
        }, 1, 5, TimeUnit.MINUTES);
    }

    /**
     * Returns the first bucket whose prefix exceeds the distance. Distance 160, where only the
     * last bit differs, exceeds no prefix and falls back to the last bucket.
     */
    private Bucket findBucket(int distance) {
        for (Bucket bucket: buckets) {
            if (bucket.getPrefix() > distance) {
                return bucket;
            }
        }
        return buckets.get(buckets.size() -1);
    }

    /**
     * Removes the node from its bucket, refilling from replacements.
     */
    private synchronized Node removeNode(NodeId id) {
        // Distance -1 means the local id itself, which addNode never stores.
        int distance = localId.distance(id);
        if (distance > -1) {
            Bucket nearestBucket = findBucket(distance);
            return nearestBucket.evictNode(id);
        }
        return null;
    }

    /**
     * Adds whole buckets, so the result can hold more than BUCKET_SIZE nodes. The first pass takes
     * the bucket covering the key's distance and all closer ones. If that gives fewer than 32
     * nodes, a second pass adds non-empty buckets from the closest end backward. With prefixes 5
     * and 160 and key distance 3, both buckets qualify in the first pass.
     */
    public synchronized Collection<Node> findClosest(NodeId searchKey) {
        Set<Node> matchedNodes = new HashSet<>(Bucket.BUCKET_SIZE);

        int distance = localId.distance(searchKey);
        if (distance > -1) {
            for (Bucket bucket : buckets) {
                if (bucket.getPrefix() > distance) {
                    matchedNodes.addAll(bucket.getNodes());
                    if (matchedNodes.size() >= Bucket.BUCKET_SIZE) {
                        break;
                    }
                }
            }
        }
        if (matchedNodes.size() < Bucket.BUCKET_SIZE) {
            for (int i = buckets.size() - 1; i >= 0; i--) {
                Bucket b = buckets.get(i);
                if (!b.isEmpty()) {
                    matchedNodes.addAll(b.getNodes());
                    if (matchedNodes.size() >= Bucket.BUCKET_SIZE) {
                        break;
                    }
                }
            }
        }

        return matchedNodes;
    }

    public void shutdown() {
        refreshExecutor.shutdown();
        refreshExecutor.shutdownNow();
    }

    /**
     * Adds the node to the bucket covering its distance. A full bucket other than the last one
     * sends the node to its replacement set, and drops it once that set holds 32.
     */
    public synchronized void addNode(Node node) {
        int distance = localId.distance(node.getId());
        if (distance > -1) {
            Bucket nearestBucket = findBucket(distance);
            // Example: with a single bucket whose closest node has distance 10, lowerPrefix is 0
            // and the midpoint is 5. Nodes below distance 5 move to a new prefix-5 bucket inserted
            // before the last one, and the add is retried. The midpoint is forced to at least 1,
            // so the new prefix lies above the previous one.
            if (nearestBucket.isFull() && nearestBucket.getPrefix() == 160) {
                int index = buckets.indexOf(nearestBucket);
                int maxDistanceInNodes = nearestBucket.maxDistance();

                int lowerPrefix = 0;
                if (index > 0) {
                    Bucket previous = buckets.get(index - 1);
                    lowerPrefix = previous.getPrefix();
                }

                int midpoint = (maxDistanceInNodes - lowerPrefix) / 2;
                midpoint = midpoint < 1 ? 1 : midpoint;
                int splitPrefix = lowerPrefix + midpoint;

                Set<Node> splitPart = nearestBucket.collectNodesBelow(splitPrefix);
                nearestBucket.removeNodes(splitPart);
                Bucket newBucket = new Bucket(splitPrefix, splitPart);
                LOG.info("Splitting bucket to {} and {}", nearestBucket.size(), newBucket.size());
                buckets.add(index, newBucket);
                //repeat because the target bucket still may be full
                addNode(node);
            } else {
                nearestBucket.addNode(node);
            }
        }
    }

    @Override
    public void onRequestTimeout(SessionId sessionId, Node node) {
        LOG.debug("Trying to remove node {} - {}", node.getId(), node.getAddress());
        // Removing the node can promote one of the bucket's replacements into its place.
        Node removed = removeNode(node.getId());
        if (removed != null) {
            LOG.debug("Removed node {} - {}", removed.getId(), removed.getAddress());
        } else {
            LOG.debug("Tried to remove node {} - {}, node not exists in tree", node.getId(), node.getAddress());
        }
    }

    @Override
    public synchronized void onFindNodeResponse(SessionId sessionId, FindNodeResponse response) {
        // The responder is added under the id it reported; when that differs from the targeted id,
        // a new node is built for the replying address.
        Node node = pendingRequests.remove(sessionId);
        if (node != null) {
            if (response.getNodeId().equals(node.getId())) {
                addNode(node);
            } else {
                addNode(new Node(response.getNodeId(), sessionId.getAddress()));
            }
        } else {
            LOG.error("Got response without request");
        }
        // Returned nodes are added even when no pending request matched.
        if (response.getNodes() != null) {
            for (Node n : response.getNodes()) {
                addNode(n);
            }
        }
    }

    @Override
    public void onGetPeersResponse(SessionId sessionId, GetPeersResponse response) {

    }

    @Override
    public synchronized void onPingResponse(SessionId sessionId, PingResponse response) {
        // A matching id refreshes lastSeen. A different id means the address now answers as
        // another node, so the old entry is removed and a node with the new id is added.
        Node node = pendingRequests.remove(sessionId);
        if (node != null) {
            if (response.getNodeId().equals(node.getId())) {
                node.markSeen();
            } else {
                removeNode(node.getId());
                addNode(new Node(response.getNodeId(), sessionId.getAddress()));
                LOG.info("Changed node id {} to {}", node.getId(), response.getNodeId());
            }
        }
    }

    public synchronized void addNodes(Iterable<Node> nodes) {
        for (Node node : nodes) {
            addNode(node);
        }
    }

    /**
     * Includes replacements as well as active nodes; duplicates collapse in the set.
     */
    public synchronized Iterable<Node> allNodes() {
        Set<Node> allNodes = new HashSet<>();
        for (Bucket b : buckets) {
            allNodes.addAll(b.getNodes());
            allNodes.addAll(b.getReplacements());
        }

        return allNodes;
    }

    @Override
    synchronized public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("NodeTree{");
        for (Bucket b: buckets) {
            sb.append(b.size());
            sb.append('(');
            sb.append(b.replacementCount());
            sb.append(')');
            sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
        sb.append('}');
        return sb.toString();
    }

    /**
     * An inner class, so that collectNodesBelow and maxDistance can measure distance from the
     * tree's localId.
     */
    private class Bucket {
        static final int BUCKET_SIZE = 32;
        /**
         * Keyed by id: while the bucket is not full, re-adding an id with a new address replaces
         * the entry.
         */
        private final Map<NodeId, Node> nodes = new HashMap<>();
        private final Set<Node> replacements = new HashSet<>(BUCKET_SIZE);
        private final int prefix;

        Bucket(int prefix) {
            this.prefix = prefix;
        }

        Bucket(int prefix, Set<Node> nodes) {
            this.prefix = prefix;
            for (Node n: nodes) {
                this.nodes.put(n.getId(), n);
            }
        }

        /**
         * Promotes one arbitrary replacement whenever any exist, even if the id was absent. If the
         * bucket is still full, addNode returns that replacement to the set.
         */
        public Node evictNode(NodeId id) {
            Node removed = nodes.remove(id);
            if (!replacements.isEmpty()) {
                Iterator<Node> it = replacements.iterator();
                Node replacement = it.next();
                it.remove();
                addNode(replacement);
            }

            return removed;
        }

        Set<Node> collectNodesBelow(int prefix) {
            Set<Node> splitPart = new HashSet<>();
            for (Node n : nodes.values()) {
                int distance = localId.distance(n.getId());
                if (distance < prefix) {
                    splitPart.add(n);
                }
            }
            return splitPart;
        }

        public void addNode(Node n) {
            if (isFull()) {
                if (replacements.size() < BUCKET_SIZE) {
                    replacements.add(n);
                }
            } else {
                nodes.put(n.getId(), n);
            }
        }

        boolean isFull() {
            return nodes.size() >= BUCKET_SIZE;
        }

        boolean removeNodes(Collection<Node> nodesToRemove) {
            return nodes.values().removeAll(nodesToRemove);
        }

        int getPrefix() {
            return prefix;
        }

        public boolean isEmpty() {
            return nodes.isEmpty();
        }

        /**
         * Returns the map's live values view, not a copy.
         */
        Collection<Node> getNodes() {
            return nodes.values();
        }

        Set<Node> getReplacements() {
            return replacements;
        }

        int size() {
            return nodes.size();
        }

        int replacementCount() { return replacements.size(); }

        /**
         * Returns the largest distance, which belongs to the closest node, or 0 for an empty
         * bucket.
         */
        int maxDistance() {
            int max = 0;
            for (NodeId n : nodes.keySet()) {
                int distance = localId.distance(n);
                if (distance > max) {
                    max = distance;
                }
            }

            return max;
        }
    }
}
