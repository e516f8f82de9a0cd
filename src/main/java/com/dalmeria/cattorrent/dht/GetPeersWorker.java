/*
 * Collects peers for one info hash by querying DHT nodes with get_peers. It starts from the
 * engine's nearest nodes and keeps up to 50 requests in flight to unasked candidates. Answers
 * either add peers or add a few more candidate nodes, ordered by NodesComparator. call and the
 * dispatcher callbacks synchronize on this object and use wait/notify. Querying stops growing once
 * 100 nodes have answered, and call then waits for the outstanding replies before returning the
 * peer set.
 */
package com.dalmeria.cattorrent.dht;

import com.dalmeria.cattorrent.dht.connection.DHTMessageDispatcher;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.engine.DhtWorker;
import com.dalmeria.cattorrent.dht.model.Key;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.Peer;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetPeersWorker implements Callable<Collection<Peer>>, DhtWorker {
    /**
     * Once this many nodes have answered, no new requests are sent. Requests already in flight can
     * still push the count above it.
     */
    private static final int GIVE_UP_THRESHOLD = 100;
    private static final Logger LOGGER = LoggerFactory.getLogger(GetPeersWorker.class);

    private final Set<Node> requestedNodes = new HashSet<>();

    private final Map<SessionId, Node> requestSent = new HashMap<>();
    private final Set<Peer> peers = new HashSet<>();
    private Key hash;
    private final DhtEngine engine;
    private final DHTMessageDispatcher messageDispatcher;

    private final NodesComparator comparator;
    private final Set<Node> nodes;


    public GetPeersWorker(Key hash, DhtEngine engine, DHTMessageDispatcher messageDispatcher) {
        this.hash = hash;
        this.engine = engine;
        this.messageDispatcher = messageDispatcher;
        // The same comparator orders the candidate set and picks which nodes from a response to
        // keep, so both use one ranking.
        comparator = new NodesComparator(hash);
        nodes = new TreeSet<>(comparator);
    }

    @Override
    public synchronized Collection<Peer> call() throws Exception {
        final long start = System.currentTimeMillis();
        try {
            final Collection<Node> nearestNodes = engine.getNearestNodesList(hash);
            LOGGER.debug("Initial nodes list to ask for torrent {}", nearestNodes.size());
            nodes.addAll(nearestNodes);

            // Loops while some candidate is unasked or a reply is pending, but only until 100
            // nodes have answered.
            while ((!requestedNodes.containsAll(nodes) || !requestSent.isEmpty()) && requestedNodes.size() < GIVE_UP_THRESHOLD) {
                if (requestSent.size() < 50) {
                    for (Node node : nodes) {
                        if (!requestedNodes.contains(node) && !requestSent.containsValue(node) && requestSent.size() < 50) {
                            final SessionId sessionId = messageDispatcher.requestGetPeers(hash, node, this);
                            requestSent.put(sessionId, node);
                        }
                    }
                }
                // An empty pending map right after the send pass means no candidate was left to
                // ask, so the collected peers are returned at once. This skips the closing log
                // line.
                if (requestSent.isEmpty()) return peers;
                wait(1000);
            }
            // Past the threshold, the remaining replies are still drained so their peers are
            // counted. Entries leave only through a response or fail.
            while (!requestSent.isEmpty()) {
                wait(1000);
            }
        } catch (Throwable t) {
            LOGGER.error("GetPeers error", t);
        }
        LOGGER.info("Returning {} peers. {} nodes are asked and {} ms spent", peers.size(), requestedNodes.size(), System.currentTimeMillis() - start);
        return peers;
    }

    @Override
    public void responsePing(SessionId sessionId, PingResponse pingResponse) {
    }

    @Override
    public synchronized void responseGetPeers(SessionId sessionId, GetPeersResponse getPeersResponse) {
        final int maxNodesToAdd = 3;
        final Node node = requestSent.remove(sessionId);
        // The node counts as asked whether the response carried peers or nodes.
        requestedNodes.add(node);
        if (getPeersResponse.getPeers() != null) {
            for (Peer peer : getPeersResponse.getPeers()) {
                // Keeps only peers on ports above 1024 and with addresses outside the private
                // site-local ranges.
                if (peer.getSocketAddress().getPort() > 1024 && !peer.getSocketAddress().getAddress().isSiteLocalAddress()) {
                    peers.add(peer);
                }
            }
        } else if (getPeersResponse.getNodes() != null) {
            final List<Node> nodesToAdd = new ArrayList<>();
            nodesToAdd.addAll(getPeersResponse.getNodes());
            Collections.sort(nodesToAdd, comparator);
            // At most three nodes per response are added, those the comparator ranks first. Five
            // returned nodes add three, while two add both.
            nodes.addAll(nodesToAdd.subList(0, nodesToAdd.size() < 3 ? nodesToAdd.size() : maxNodesToAdd));
        }
        notify();
    }

    @Override
    public void responseFindNode(SessionId sessionId, FindNodeResponse findNodeResponse) {
    }

    @Override
    public synchronized void fail(SessionId sessionId, Node node) {
        // Dropping the failed node from the candidates keeps call's loop from waiting to ask it
        // again.
        nodes.remove(node);
        requestSent.remove(sessionId);

    }
}
