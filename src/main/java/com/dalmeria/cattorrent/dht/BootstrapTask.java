/*
 * Fills the DHT routing table through repeated find-node queries, starting from the bootstrap
 * routers and the given seed nodes. run() holds the object's monitor while it sends requests, then
 * waits up to a second at a time. While it waits, the synchronized response and timeout callbacks
 * take the monitor, update the shared pending, contacted and candidate sets, and call notify() to
 * wake it. Nodes that respond go into the routing table, and the nodes they return become
 * candidates, up to 64. When every remaining candidate has answered and nothing is pending, the
 * engine's pending tasks are run.
 */
package com.dalmeria.cattorrent.dht;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.net.HostAndPort;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.engine.DhtListener;

import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootstrapTask implements DhtListener, Runnable {

    private static final Logger log = LoggerFactory.getLogger(BootstrapTask.class);

    /**
     * Limits pendingRequests during the candidate pass of the run loop, which sends no new query
     * while this many are outstanding.
     */
    static final private int MAX_ACTIVE_REQUESTS = 50; // Max active requests at once
    /**
     * Upper bound on candidateNodes; onFindNodeResponse trims the set back to this size after
     * adding each batch of returned nodes.
     */
    static final private int MAX_VALID_NODES = 64;

    // Well-known bootstrap routers and their ports
    static final private ListMultimap<String,Integer> bootstrapNodes = ImmutableListMultimap.of(
            "router.utorrent.com", 6881,
            "router.bittorrent.com", 6881,
            "dht.transmissionbt.com", 6881);

    /**
     * The system property cattorrent.dht.bootstrap (host:port list, comma separated) names the
     * bootstrap nodes instead of the routers above.
     */
    private static ListMultimap<String,Integer> bootstrapNodes() {
        // Example: "host1:6881, host2:6882" gives two entries. Spaces around items are trimmed and
        // empty items are skipped, so a value with no items gives no routers and only the seed
        // nodes are queried. An item without a port makes getPort() throw.
        String setting = System.getProperty("cattorrent.dht.bootstrap");
        if (setting == null)
            return bootstrapNodes;
        ImmutableListMultimap.Builder<String,Integer> nodes = ImmutableListMultimap.builder();
        for (String node : Splitter.on(',').trimResults().omitEmptyStrings().split(setting)) {
            HostAndPort hostAndPort = HostAndPort.fromString(node);
            nodes.put(hostAndPort.getHost(), hostAndPort.getPort());
        }
        return nodes.build();
    }

    /**
     * Nodes that answered find-node; the run loop stops only when this covers all candidates.
     */
    private final Set<Node> contactedNodes = new HashSet<Node>();
    /**
     * Maps each outstanding request to the node it was sent to. The inverse view shows whether a
     * node already has a request in flight, and a Guava BiMap rejects a second key for the same
     * node value, so callers check before put.
     */
    private final BiMap<SessionId, Node> pendingRequests =
            HashBiMap.create();

    private final NodeId localId;
    private final DhtEngine routingTable;
    private final DhtDispatcher requestSender;

    private final Set<Node> candidateNodes;
    private final Iterable<Node> seedNodes;

    public BootstrapTask(final NodeId localId,
                         final DhtEngine routingTable,
                         final DhtDispatcher requestSender,
                         final Iterable<Node> seedNodes)
    {
        this.localId = localId;
        this.routingTable = routingTable;
        this.requestSender = requestSender;
        // Ordered by distance() to the local id, largest value first
        this.candidateNodes = new TreeSet<Node>(new Comparator() {

            // A result of d2 - d1 puts the larger distance() value first, so last() is the
            // smallest. Nodes with equal distance are ordered by their id strings in reverse, so
            // distinct nodes never compare as 0 and the TreeSet keeps both.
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
        });
        this.seedNodes = seedNodes;
    }

    @Override
    public synchronized void onRequestTimeout(SessionId requestId, Node node) {
        // Dropping the silent node from the candidates lets the containsAll check in the run loop
        // succeed without it.
        candidateNodes.remove(node);
        pendingRequests.remove(requestId);
    }

    @Override
    public synchronized void onFindNodeResponse(SessionId requestId, FindNodeResponse response) {
        // A null node means no pending request matches this id; the error is logged and the
        // routing table is left unchanged.
        Node node = pendingRequests.remove(requestId);
        if(node!=null) {
            // When the answering id differs from the queued one, as the placeholder ids given to
            // routers allow, the node is rebuilt from the responding id and the request's address.
            if(response.getNodeId().equals(node.getId()))
                routingTable.addNode(node);
            else
                routingTable.addNode(new Node(response.getNodeId(), requestId.getAddress()));
        }else
            log.error("Got response without request");
        contactedNodes.add(node);
        if(response.getNodes()!=null) {
            candidateNodes.addAll(response.getNodes());
            // Example: with 64 candidates and 10 new distinct nodes, the loop removes the 10 with
            // the smallest distance() values, since the comparator orders those last.
            while (candidateNodes.size()>MAX_VALID_NODES)
                candidateNodes.remove(((TreeSet<Node>)candidateNodes).last()); // Drop the node ordered last
        }
        // Wakes run() from wait(1000) so it can queue the new candidates without waiting out the
        // second.
        notify();
    }

    @Override
    public void onGetPeersResponse(SessionId requestId, GetPeersResponse response) {
        // This does not happen
    }

    @Override
    public void onPingResponse(SessionId requestId, PingResponse response) {
        // This does not happen
    }

    @Override
    public synchronized void run() {
        try {
            // These sends are not limited by MAX_ACTIVE_REQUESTS, so every router gets a query up
            // front.
            for(Map.Entry<String,Integer> node : bootstrapNodes().entries()) {
                Node n = new Node(new NodeId(), // Placeholder id until the router answers
                        new InetSocketAddress(node.getKey(), node.getValue()));
                SessionId requestId = requestSender.findNode(localId, n, this);
                pendingRequests.put(requestId, n);
            }
            for(Node node : seedNodes)
                if(!pendingRequests.inverse().containsKey(node)) {
                    SessionId requestId = requestSender.findNode(localId, node, this);
                    pendingRequests.put(requestId, node);
                }
            // Ends only when every candidate has answered and nothing is pending. Timeouts shrink
            // candidateNodes and responses grow contactedNodes, so each callback can move this
            // condition toward true.
            while(!(contactedNodes.containsAll(candidateNodes) && pendingRequests.size()<=0)) {
                // While nodes to query left and less than MAX_ACTIVE_REQUESTS running
                if(pendingRequests.size()<MAX_ACTIVE_REQUESTS)
                    for(Node node : candidateNodes)
                        if(!contactedNodes.contains(node))
                            if(!pendingRequests.inverse().containsKey(node))
                                if(pendingRequests.size()<MAX_ACTIVE_REQUESTS) {
                                    SessionId requestId = requestSender.findNode(localId, node, this);
                                    pendingRequests.put(requestId, node);
                                }
                // wait releases the monitor so the synchronized callbacks can run; it returns on
                // their notify() or after one second, and then the condition is checked again.
                wait(1000);
            }
            log.info("Bootstrap is done");
            // Reached only after a normal finish; any Throwable goes to the catch and skips this
            // call.
            routingTable.runPendingTasks();
        } catch (Throwable t) {
            log.error("Bootstrap error", t);
        }
    }
}
