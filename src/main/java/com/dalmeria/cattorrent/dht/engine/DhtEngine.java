/*
 * Runs the DHT side of the client. start builds the dispatcher and the NodeTree routing table, and
 * schedules a pass each minute that starts peer searches for every downloading torrent. Peer
 * lookups and bootstrapping run on a two-thread worker pool; periodic work runs on a single-thread
 * scheduler. Searches requested before runPendingTasks wait in pendingTasks. stop saves every
 * known node through the StateStore, replacements included, and then drops the tree.
 */
package com.dalmeria.cattorrent.dht.engine;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.client.state.StateStore;
import com.dalmeria.cattorrent.common.bencode.BencodeValue;
import com.dalmeria.cattorrent.dht.BootstrapTask;
import com.dalmeria.cattorrent.dht.PeerLookup;
import com.dalmeria.cattorrent.dht.DhtDispatcher;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.dht.model.NodeTree;
import com.dalmeria.cattorrent.dht.model.Peer;
import com.dalmeria.cattorrent.engine.TorrentClient;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.model.TorrentState;

import io.netty.channel.EventLoopGroup;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DhtEngine {

    private static final Logger LOG = LoggerFactory.getLogger(DhtEngine.class);

    /**
     * The counter is static, so every engine in the process draws from it. The cast to short in
     * generateTransactionId makes ids repeat after 65536 calls.
     */
    private static final AtomicInteger transactionCounter = new AtomicInteger(0);
    private final ExecutorService workerPool =
            Executors.newFixedThreadPool(2,
                    new ThreadFactoryBuilder()
                            .setNameFormat("dht-engine-pool-%d")
                            .build()
            );
    private final ScheduledExecutorService updaterPool =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("dht-updater-pool-%d")
                    .build());

    /**
     * Holds searches requested before runPendingTasks. It is guarded by the engine lock, like
     * started.
     */
    private final Set<Runnable> pendingTasks = new HashSet<>();

    private final NodeId localId;

    private final StateStore clientState;
    private final TorrentClient client;

    private NodeTree nodeTree;
    private DhtDispatcher dispatcher;

    public DhtEngine(NodeId localId, StateStore clientState, TorrentClient client) {
        this.localId = localId;
        this.clientState = clientState;
        this.client = client;
    }

    /**
     * Encodes the counter as two big-endian bytes, so counter value 258 gives bytes 0x01, 0x02,
     * held as chars in BencodeValue.CHARSET.
     */
    public static String generateTransactionId() {
        return new String(shortToBytes((short) transactionCounter.getAndIncrement()), BencodeValue.CHARSET);
    }

    /**
     * For a negative short such as (short) 40000 = -25536, the arithmetic shift fills with ones.
     * The 0xFF mask still keeps only the high byte 0x9C.
     */
    private static byte[] shortToBytes(short value) {
        return new byte[]{
                (byte) (value >> 8 & 0xFF),
                (byte) (value & 0xFF)
        };
    }

    private void seedTorrentPeers() {
        if (client == null) {
            return;
        }
        for (TorrentSession session: client.getEngines()) {
            if (TorrentState.downloadingStates.contains(session.getState())) {
                searchPeers(session);
            }
        }
    }

    public Collection<Node> findClosestNodes(NodeId id) {
        return nodeTree.findClosest(id);
    }

    public Future submitLookup(NodeId id, TorrentSession session, PeerLookup.PeersListener listener) {
        return workerPool.submit(new PeerLookup(id, session, this, dispatcher, listener));
    }

    /**
     * Wraps the search in a task that builds an id from the infohash and submits a PeerLookup to
     * the worker pool. Once started, the task goes to the updater pool; before that it waits in
     * pendingTasks. The listener only logs the queue delay and the number of peers found.
     */
    public synchronized void searchPeers(TorrentSession session) {
        final long startTime = System.currentTimeMillis();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                final long currentTimeMillis = System.currentTimeMillis();
                NodeId id = new NodeId(session.getInfoHash());
                submitLookup(id, session, new PeerLookup.PeersListener() {
                    @Override
                    public void onPeersFound(Set<Peer> peers) {
                        LOG.info("Gap queue - start {} ms. WorkTime {} ms.",
                                currentTimeMillis - startTime,
                                System.currentTimeMillis() - currentTimeMillis);
                        LOG.info("Peers appended to torrent {} by dht: {}", session.getName(), peers.size());
                    }
                });
            }
        };

        if (started) {
            updaterPool.submit(task);
        } else {
            pendingTasks.add(task);
        }
    }

    public void addNode(Node node) {
        nodeTree.addNode(node);
    }

    /**
     * Must run before bootstrap, addNode, addNodes, findClosestNodes and submitLookup, which use
     * the tree and dispatcher created here. The first seeding pass runs one minute after start,
     * and each later pass one minute after the previous one ends.
     */
    public synchronized void start(EventLoopGroup eventLoopGroup, final int port) {
        dispatcher = new DhtDispatcher(localId);
        nodeTree = new NodeTree(localId, dispatcher);
        dispatcher.start(eventLoopGroup, port);

        updaterPool.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                LOG.info(nodeTree.toString());
                seedTorrentPeers();
            }
        }, 1, 1, TimeUnit.MINUTES);
    }

    public void addNodes(Iterable<Node> nodes) {
        nodeTree.addNodes(nodes);
    }

    /**
     * Closes the pools, the dispatcher and the tree's refresher before taking the node snapshot.
     * Afterwards nodeTree is null, so the node methods can no longer be used.
     */
    public synchronized void stop() {
        updaterPool.shutdown();
        workerPool.shutdown();
        workerPool.shutdownNow();
        dispatcher.close();
        nodeTree.shutdown();
        Iterable<Node> allNodes = nodeTree.allNodes();
        try {
            clientState.savePeers(allNodes);
        } catch (StateManipulationException e) {
            LOG.error("Error during shutdown", e);
        }
        nodeTree = null;
    }

    public void bootstrap() {
        // Bootstrapping goes on with no saved nodes when the state store cannot load them.
        Iterable<Node> savedNodes = ImmutableList.of();
        try {
            savedNodes = clientState.getPeers();
        } catch (StateManipulationException e) {
            LOG.error("Error loading saved nodes", e);
        }

        try {
            BootstrapTask task = new BootstrapTask(localId, this, dispatcher,
                    savedNodes);
            // Submission fails once stop has shut the pool down; that case is ignored and no
            // bootstrap runs.
            workerPool.submit(task);
        } catch (RejectedExecutionException e) {
            // worker pool is already shut down
        }
    }

    private boolean started;
    /**
     * Marks the engine started and hands every queued search to the worker pool. Later searchPeers
     * calls go straight to the updater pool.
     */
    public synchronized void runPendingTasks() {
        started = true;
        if (!pendingTasks.isEmpty()) {
            for (Runnable r: pendingTasks) {
                workerPool.submit(r);
            }
            pendingTasks.clear();
        }
    }
}
