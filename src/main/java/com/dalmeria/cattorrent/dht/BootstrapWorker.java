/*
 * Fills the DHT engine's routing table at startup. It sends find_node requests to three fixed
 * public bootstrap hosts, then keeps querying the best-ranked nodes it has learned of until every
 * kept node has been asked and no request is pending. After that it marks the engine bootstrapped.
 * run and the dispatcher callbacks all synchronize on this object: run waits on the monitor
 * between rounds, and responseFindNode notifies it. requestSent maps each outstanding session to
 * the node it targets, and requestedNodes holds the nodes that have answered.
 */
package com.dalmeria.cattorrent.dht;

import com.google.common.collect.ImmutableMap;
import com.dalmeria.cattorrent.dht.connection.DHTMessageDispatcher;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.engine.DhtWorker;
import com.dalmeria.cattorrent.dht.model.Key;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;

import java.net.InetSocketAddress;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BootstrapWorker implements Runnable, DhtWorker {
    private static final Logger LOGGER = LoggerFactory.getLogger(BootstrapWorker.class);

    private static final Map<String, Integer> BOOTSTRAP_HOSTS = ImmutableMap.of(
            "router.utorrent.com", 6881,
            "router.bittorrent.com", 6881,
            "dht.transmissionbt.com", 6881);
    private final Set<Node> requestedNodes = new HashSet<>();

    private final Map<SessionId, Node> requestSent = new HashMap<>();
    private Key id;
    private final DhtEngine engine;
    private final DHTMessageDispatcher messageDispatcher;

    private final Set<Node> nodes;


    public BootstrapWorker(Key id, DhtEngine engine, DHTMessageDispatcher messageDispatcher) {
        this.id = id;
        this.engine = engine;
        this.messageDispatcher = messageDispatcher;
        nodes = new TreeSet<>(new Comparator<Node>() {
            @Override
            public int compare(Node o1, Node o2) {
                final int difference1 = o1.getId().xorDifference(id);
                final int difference2 = o2.getId().xorDifference(id);
                // A larger xorDifference to our id sorts first, e.g. 10 against 3 gives 3 - 10 =
                // -7, placing o1 ahead. Equal differences fall back to the reverse order of id
                // strings, so distinct nodes never compare as 0 and both stay in the TreeSet.
                return difference1 == difference2 ? (o1.equals(o2) ? 0 : o2.getId().getIdString().compareTo(o1.getId().getIdString())) : difference2 - difference1;
            }
        });
    }


    @Override
    public synchronized void run() {
        try {

            for (Map.Entry<String, Integer> entry : BOOTSTRAP_HOSTS.entrySet()) {
                // The bootstrap host's id is unknown at this point, so a fresh Key is used.
                // responseFindNode later records the node under the id it reports.
                final Node bootstrapNode = new Node(new Key(), new InetSocketAddress(entry.getKey(), entry.getValue()));
                final SessionId sessionId = messageDispatcher.requestFindNode(id, bootstrapNode, this);
                requestSent.put(sessionId, bootstrapNode);
            }

            // Continues while some kept node has not answered or a request is still pending. fail
            // removes nodes, so unreachable ones cannot hold the loop open.
            while (!requestedNodes.containsAll(nodes) || requestSent.size() > 0) {
                if (requestSent.size() < 50) {
                    for (Node node : nodes) {
                        // Caps outstanding requests at 50. The size is checked again inside the
                        // loop because each send adds an entry.
                        if (!requestedNodes.contains(node) && !requestSent.containsValue(node) && requestSent.size() < 50) {
                            final SessionId sessionId = messageDispatcher.requestFindNode(id, node, this);
                            requestSent.put(sessionId, node);
                        }
                    }
                }
                // wait releases the monitor so the callbacks can run. It returns on notify from a
                // response or after one second, which also covers failures, since fail does not
                // notify.
                wait(1000);
            }
            LOGGER.info("Bootstrap is done");
            engine.setBootstrapDone(true);
        } catch (Throwable t) {
            LOGGER.error("Bootstrap error", t);
        }
    }

    @Override
    public synchronized void responseFindNode(final SessionId sessionId, final FindNodeResponse findNodeResponse) {
        Node node = requestSent.remove(sessionId);
        if (node != null) {
            // If the node answers with a different id than the one used in the request, it is
            // added under the id it reported, at the address the session was sent to.
            if (findNodeResponse.getNodeId().equals(node.getId())) {
                engine.addNode(node);
            } else {
                engine.addNode(new Node(findNodeResponse.getNodeId(), sessionId.getAddress()));
            }
        } else {
            LOGGER.error("Got response without request");
        }

        requestedNodes.add(node);
        if (findNodeResponse.getNodes() != null) {
            nodes.addAll(findNodeResponse.getNodes());
            // Keeps at most 64 candidates by dropping the last-ranked ones, so the search stays
            // focused on the best-ranked nodes.
            while (nodes.size() > 64) {
                nodes.remove(((TreeSet<Node>) nodes).last());
            }
        }

        notify();
    }

    @Override
    public synchronized void fail(SessionId sessionId, Node node) {
        // Removing the node from the candidate set lets the loop condition in run finish without
        // waiting for it.
        nodes.remove(node);
        requestSent.remove(sessionId);
    }


    @Override
    public void responsePing(SessionId sessionId, PingResponse pingResponse) {
    }

    @Override
    public void responseGetPeers(SessionId sessionId, GetPeersResponse getPeersResponse) {

    }
}
