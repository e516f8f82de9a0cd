/*
 * Searches the DHT for peers of one info hash using get-peers queries. run() seeds a candidate set
 * from the routing table's closest nodes, sends up to 50 queries at once and waits on the object's
 * monitor. The synchronized response and timeout callbacks update the shared pending, asked,
 * candidate and peer sets and notify the waiting run(). Responses that carry peers send new
 * addresses to the torrent session; responses that carry only nodes add the three ordered first as
 * new candidates. The collected peer set goes to the callback when run() ends, however it ends.
 */
package com.dalmeria.cattorrent.dht;

import com.dalmeria.cattorrent.dht.protocol.FindNodeResponse;
import com.dalmeria.cattorrent.dht.protocol.GetPeersResponse;
import com.dalmeria.cattorrent.dht.protocol.PingResponse;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.Peer;
import com.dalmeria.cattorrent.dht.model.SessionId;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.engine.DhtListener;
import com.dalmeria.cattorrent.piece.TorrentSession;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search algorithm.
 * Search stops when all candidate nodes are asked, no more requests can be sent
 * or 100 nodes have been asked.
 * Addresses of found peers go to the peer listener and the result to the callback.
 */
public class PeerLookup implements DhtListener, Runnable {

    private static final Logger log = LoggerFactory.getLogger(PeerLookup.class);

    static final private int MAX_ACTIVE_REQUESTS = 50;

    /**
     * Nodes that answered. Once this holds 100 nodes the run loop stops sending and only waits for
     * pending requests.
     */
    private final Set<Node> askedNodes = new HashSet<Node>();
    private final Map<SessionId, Node> pendingRequests = new HashMap<SessionId, Node>();
    /**
     * All peers accepted across responses. When Set.add returns false the peer is a repeat and is
     * not forwarded again.
     */
    private final Set<Peer> peers = new HashSet<Peer>();

    private final NodeId infoHash;
    private final TorrentSession peerListener;
    private final DhtEngine routingTable;
    private final DhtDispatcher requestSender;
    private final Set<Node> candidateNodes;
    private final DistanceComparator distanceComparator;
    private final PeersListener callback;

    public PeerLookup(final NodeId infoHash,
                      final TorrentSession peerListener,
                      final DhtEngine routingTable,
                      final DhtDispatcher requestSender,
                      final PeersListener listener)
    {
        this.infoHash = infoHash;
        this.peerListener = peerListener;
        this.routingTable = routingTable;
        this.requestSender = requestSender;
        this.distanceComparator = new DistanceComparator(infoHash);
        this.callback = listener;
        this.candidateNodes = new TreeSet<Node>(distanceComparator);
    }

    @Override
    public synchronized void onRequestTimeout(SessionId requestId, Node node) {
        // Removing the node lets the containsAll check in the run loop finish without it; the node
        // is not added to askedNodes.
        candidateNodes.remove(node);
        pendingRequests.remove(requestId);
    }

    @Override
    public void onFindNodeResponse(SessionId requestId, FindNodeResponse response) {
        // This does not happen
    }

    @Override
    public synchronized void onGetPeersResponse(SessionId requestId, GetPeersResponse response) {
        // An unknown request id leaves the routing table and askedNodes unchanged, but the peers
        // or nodes in the response are still used.
        Node node = pendingRequests.remove(requestId);
        if(node!=null) {
            routingTable.addNode(node);
            askedNodes.add(node);
        }
        if (response.getPeers() != null) {
            List<SocketAddress> receivedPeers = new ArrayList<SocketAddress>(response.getPeers().size());
            for (Peer peer : response.getPeers()) {
                // Peers with port 1024 or lower, or a site-local address, are dropped. For
                // example, port 6881 on a public address passes and is forwarded once.
                if (peer.getAddress().getPort() > 1024) {       // Filter invalid peers
                    if (!peer.getAddress().getAddress().isSiteLocalAddress()) {
                        if (peers.add(peer))        // New peer
                            receivedPeers.add(peer.getAddress());
                    }
                }
            }
            // receivedPeers may be empty here; it is still passed on whenever a listener exists.
            if (peerListener != null)
                peerListener.addPeers(receivedPeers);
        } else if (response.getNodes() != null) {
            // Nodes are read only when the response had no peer list. Example: five returned nodes
            // are sorted by the comparator, the first three become candidates and all five go to
            // the routing table; two nodes give subList(0, 2).
            List<Node> top = new ArrayList<Node>(response.getNodes()); // Leave only top 3 nodes
            Collections.sort(top, distanceComparator);
            candidateNodes.addAll(top.subList(0, top.size() < 3 ? top.size() : 3));
            routingTable.addNodes(top);
        }
        notify();
    }

    @Override
    public void onPingResponse(SessionId requestId, PingResponse response) {
        // This does not happen
    }

    @Override
    public synchronized void run() {
        long ts = System.currentTimeMillis();
        try {
            Collection<Node> seedNodes = routingTable.findClosestNodes(infoHash);
            log.debug("Initial nodes list to ask for torrent {}", seedNodes.size());
            candidateNodes.addAll(seedNodes);   // Add closest nodes to queue
            // Continues while some candidate is unasked or a request is pending, but stops once
            // 100 nodes have answered.
            while (!(askedNodes.containsAll(candidateNodes) && pendingRequests.isEmpty()) && askedNodes.size() < 100) {
                if (pendingRequests.size() < MAX_ACTIVE_REQUESTS) {
                    for (Node node : candidateNodes)
                        if (!askedNodes.contains(node))
                            if (!pendingRequests.containsValue(node))
                                if (pendingRequests.size() < MAX_ACTIVE_REQUESTS) {
                                    SessionId requestId = requestSender.getPeers(infoHash, node, this);
                                    pendingRequests.put(requestId, node);
                                }
                        }
                // Nothing in flight after the send pass means every candidate has been asked or
                // dropped. Returning still runs the finally block and its callback.
                if (pendingRequests.isEmpty()) { // No more queries can be run
                    return;
                }
                wait(1000);
            }
            // Reached when the 100-node limit ends the main loop; the lookup still waits for
            // requests already sent so their peers are counted.
            while (!pendingRequests.isEmpty()) { // Wait for the last queries
                wait(1000);
            }
        } catch (Throwable t) {
            log.error("GetPeers error", t);
        } finally {
            log.info("Returning {} peers. {} nodes are asked and {} ms spent", peers.size(), askedNodes.size(),
                    System.currentTimeMillis() - ts);
            // Runs on success, on early return and after any Throwable, so the callback gets the
            // set, possibly empty, in every case.
            callback.onPeersFound(peers);
        }
    }

    /**
     * Receives the lookup's own peer set once run() finishes.
     */
    public interface PeersListener {
        void onPeersFound(Set<Peer> peers);
    }
}
