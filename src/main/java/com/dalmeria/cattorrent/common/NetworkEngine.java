/*
 * Dials and tracks the outbound peer connections for one torrent and runs its tracker connections.
 * start() sets the started flag, submits one pool task per tracker connection and re-queues peers
 * that were good before. Addresses reach the engine through appendPeers, which filters out
 * recently tried ones and queues the rest in pendingPeers. initPeerConnections then dials queued
 * peers with Netty while two limits hold: a process-wide count shared by all engines and a
 * per-torrent count. Each connect outcome moves the peer between the known-good and known-bad
 * maps, and each close frees a slot and starts another dial round through removePeer.
 */
package com.dalmeria.cattorrent.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.client.OutboundChannelInitializer;
import com.dalmeria.cattorrent.common.connection.AbstractTrackerConnection;
import com.dalmeria.cattorrent.common.connection.PeerConnection;
import com.dalmeria.cattorrent.common.events.MetadataCompleteEvent;
import com.dalmeria.cattorrent.common.events.NewPieceEvent;
import com.dalmeria.cattorrent.common.events.PeerDisconnectedEvent;
import com.dalmeria.cattorrent.common.model.PeerInfo;
import com.dalmeria.cattorrent.common.model.PeerStatus;
import com.dalmeria.cattorrent.common.protocol.peer.HandshakeRequest;
import com.dalmeria.cattorrent.common.utils.StringUtils;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEngine {

    /**
     * MAX_CONNECTIONS is checked against the static globalConnections, so it caps connections
     * across every NetworkEngine in the JVM, while MAX_CONNECTIONS_PER_TORRENT caps this engine's
     * connectionsCount.
     */
    private static final int MAX_CONNECTIONS = 100;
    private static final int MAX_CONNECTIONS_PER_TORRENT = 50;
    /**
     * Milliseconds after the last contact during which appendPeers will not re-dial a known-good
     * peer; a known-bad peer waits fifteen times as long, 1,800,000 ms or 30 minutes.
     */
    private static final long GOOD_PEER_TIMEOUT = 120_000L;
    private static final long BAD_PEER_TIMEOUT = GOOD_PEER_TIMEOUT * 15;
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEngine.class);
    /**
     * Shared by all engines; initPeerConnections increments it in its loop test before checking
     * the limit, and it is decremented on every failed, aborted or closed connection.
     */
    private static final AtomicInteger globalConnections = new AtomicInteger(0);
    /**
     * Sent in every handshake: a fixed prefix followed by StringUtils.randomString(12), chosen
     * once per JVM because the field is static.
     */
    public static final byte[] PEER_ID = ("-PC0001-" + StringUtils.randomString(12)).getBytes(Torrent.ISO_CHARSET);

    /**
     * Null until initTrackers runs with a non-empty tracker list, and set back to null by stop().
     */
    @Nullable
    private ExecutorService trackerConnectionThreads;
    /**
     * Insertion-ordered record of submitted tracker connections, so that stop() can stop and reset
     * each one.
     */
    private final Set<AbstractTrackerConnection> trackerConnections = Sets.newLinkedHashSet();
    /**
     * Keyed by remote address, filled by registerConnection and emptied by removePeer and stop();
     * its monitor also guards pendingPeers, both known-peer maps and every change to
     * connectionsCount.
     */
    @GuardedBy("peerConnections")
    private final Map<SocketAddress, PeerConnection> peerConnections = Maps.newHashMap();

    /**
     * Byte totals that callers add through the increase*Counter methods; these are separate from
     * the throughput figures that come from counter.
     */
    private final AtomicLong downloadedTotal = new AtomicLong(0);
    private final AtomicLong uploadedTotal = new AtomicLong(0);
    /**
     * Read when a connect completes: if the flag is false by then, the new channel is closed and
     * its slots are released.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Addresses waiting for a free slot; initPeerConnections drains them in HashSet iteration
     * order.
     */
    @GuardedBy("peerConnections")
    private final Set<SocketAddress> pendingPeers = new HashSet<>();
    /**
     * Last-contact records that appendPeers uses to hold back re-dials; each connect outcome moves
     * the peer from one map to the other.
     */
    @GuardedBy("peerConnections")
    private final Map<SocketAddress, PeerInfo> knownGoodPeers = new HashMap<>();
    @GuardedBy("peerConnections")
    private final Map<SocketAddress, PeerInfo> knownBadPeers = new HashMap<>();

    /**
     * Per-torrent count of connections being dialled or open; it is a plain int, so it is changed
     * only while the peerConnections monitor is held.
     */
    private int connectionsCount = 0;
    private final Torrent torrent;
    private final InetSocketAddress address;
    private final EventLoopGroup workerGroup;
    private final StorageEngine storageEngine;
    private final EventBus eventBus;

    private final GlobalTrafficShapingHandler counter;

    public NetworkEngine(Torrent torrent, InetSocketAddress address, EventLoopGroup workerGroup, StorageEngine storageEngine, EventBus eventBus) {
        this.torrent = torrent;
        this.address = address;
        this.workerGroup = workerGroup;
        this.storageEngine = storageEngine;
        this.eventBus = eventBus;
        // Used here only for measurement: getDownloadSpeed and getUploadSpeed read its
        // trafficCounter, which is recomputed every 1000 ms check interval.
        counter = new GlobalTrafficShapingHandler(workerGroup, 1000);
        // Registers the @Subscribe methods; NewPieceEvents for every torrent on this bus reach
        // each engine, so haveNewPiece filters them by info hash.
        eventBus.register(this);
    }

    /**
     * Sizes the pool to the number of tracker URLs, so that each connection can run as a
     * long-lived task at the same time; URLs for which createConnection returns null are skipped.
     */
    private void initTrackers() {
        Collection<String> trackers = torrent.getTrackers();
        if (!trackers.isEmpty()) {
            trackerConnectionThreads = Executors.newFixedThreadPool(trackers.size(), new ThreadFactory() {
                @Override
                public Thread newThread(@Nonnull Runnable r) {
                    return new Thread(r, "TrackerThreadPool");
                }
            });
            for (String trackerUrl : trackers) {
                AbstractTrackerConnection trackerConnection =
                        AbstractTrackerConnection.createConnection(this, trackerUrl, torrent.getInfoHash(),
                                address.getAddress(), address.getPort(), workerGroup);
                if (trackerConnection != null) {
                    assert trackerConnectionThreads != null;
                    trackerConnectionThreads.submit(trackerConnection);
                    trackerConnections.add(trackerConnection);
                }
            }
        }
    }

    /**
     * Drops addresses that already have a registered connection, good peers contacted within 2
     * minutes and bad peers contacted within 30 minutes, then queues the rest and dials. For
     * example, a bad peer last contacted 10 minutes ago is discarded, and the same peer at 31
     * minutes is queued. A good peer whose timeout has passed still goes through the bad-peer
     * check.
     */
    public void appendPeers(Collection<SocketAddress> peers) {
        synchronized (peerConnections) {
            Set<SocketAddress> addresses = Sets.newHashSet(peers);
            addresses.removeAll(peerConnections.keySet());
            Iterator<SocketAddress> iterator = addresses.iterator();
            while (iterator.hasNext()) {
                SocketAddress peer = iterator.next();
                if (knownGoodPeers.containsKey(peer)) {
                    if (System.currentTimeMillis() - knownGoodPeers.get(peer).getLastContact() < GOOD_PEER_TIMEOUT) {
                        iterator.remove();
                        continue;
                    }
                }
                if (knownBadPeers.containsKey(peer)) {
                    if (System.currentTimeMillis() - knownBadPeers.get(peer).getLastContact() < BAD_PEER_TIMEOUT)
                        iterator.remove();
                }
            }
            pendingPeers.addAll(addresses);
            initPeerConnections();
        }

    }

    /**
     * Must be called with the peerConnections monitor held. Each loop test reserves a global slot
     * with incrementAndGet before the limits are checked. For example, with the global count at 99
     * the test raises it to 100, which passes, and the peer is dialled; the next test raises it to
     * 101 and fails, and the decrement after the loop brings it back to 100. The same happens when
     * the per-torrent limit or the empty queue ends the loop, because the increment is evaluated
     * first.
     */
    @GuardedBy("peerConnections")
    private void initPeerConnections() {
        Iterator<SocketAddress> iterator = pendingPeers.iterator();
        while (globalConnections.incrementAndGet() <= MAX_CONNECTIONS && connectionsCount < MAX_CONNECTIONS_PER_TORRENT && iterator.hasNext()) {
            connectionsCount++;
            SocketAddress peer = iterator.next();
            // The peer leaves the queue before the connect resolves, so a failed peer is not
            // retried from here; it returns only through appendPeers, once BAD_PEER_TIMEOUT has
            // passed.
            iterator.remove();
            Bootstrap bootstrap = new Bootstrap();
            // Connections use unpooled buffers, and a connect attempt is abandoned after 10
            // seconds.
            bootstrap.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT);
            bootstrap.group(workerGroup);
            bootstrap.channel(NioSocketChannel.class);
            bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
            bootstrap.remoteAddress(peer);
            bootstrap.handler(new OutboundChannelInitializer(this, eventBus));
            ChannelFuture connect = bootstrap.connect();
            connect.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    // stop() may run between dialling and completion; the channel is then closed
                    // and both counts are released without recording the peer as good or bad.
                    if (!started.get()) {
                        future.channel().close();
                        synchronized (peerConnections) {
                            globalConnections.decrementAndGet();
                            connectionsCount--;
                        }
                    } else if (!future.isSuccess()) {
                        if (future.cause() != null) {
                            LOGGER.debug("Connection unsuccessful: {}", future.cause().getMessage());
                        } else {
                            LOGGER.error("Connection unsuccessful(unknown reason)");
                        }
                        synchronized (peerConnections) {
                            knownGoodPeers.remove(peer);
                            knownBadPeers.put(peer, new PeerInfo(peer));
                            globalConnections.decrementAndGet();
                            connectionsCount--;
                            initPeerConnections();
                        }
                    } else {
                        // On success the peer is marked good, and both slots stay taken until the
                        // channel closes.
                        synchronized (peerConnections) {
                            knownBadPeers.remove(peer);
                            knownGoodPeers.put(peer, new PeerInfo(peer));
                        }
                        Channel channel = future.channel();
                        channel.closeFuture().addListener(new ChannelFutureListener() {
                            @Override
                            public void operationComplete(ChannelFuture future) throws Exception {
                                // The close work runs as a separate task on workerGroup: it
                                // releases the slots, posts PeerDisconnectedEvent and calls
                                // removePeer, which drops the registration and dials the next
                                // pending peer.
                                workerGroup.submit(new Runnable() {
                                    @Override
                                    public void run() {
                                        synchronized (peerConnections) {
                                            LOGGER.debug("Connection to {} closed", future.channel().remoteAddress());
                                            globalConnections.decrementAndGet();
                                            connectionsCount--;
                                        }
                                        eventBus.post(new PeerDisconnectedEvent(torrent.getInfoHashString()));
                                        removePeer(future.channel().remoteAddress());
                                    }
                                });
                            }
                        });
                        // The outbound side speaks first, so the handshake with this torrent's
                        // info hash and PEER_ID is written as soon as the connect succeeds.
                        HandshakeRequest handshakeRequest = new HandshakeRequest(torrent.getInfoHash(), PEER_ID);
                        byte[] msg = handshakeRequest.toTransmit();
                        channel.writeAndFlush(msg);
                    }
                }
            });
        }
        // the last loop check reserved a global slot that was not used
        globalConnections.decrementAndGet();
    }

    /**
     * Removal and refill happen under one lock, so the freed slot is offered to the pending queue
     * straight away.
     */
    public void removePeer(SocketAddress address) {
        synchronized (peerConnections) {
            peerConnections.remove(address);
            initPeerConnections();
        }
    }

    /**
     * started is set before any dialling, so the connect listeners started by reuseKnownPeers do
     * not close their channels.
     */
    public void start() {
        started.set(true);
        initTrackers();
        reuseKnownPeers();
    }

    /**
     * Empties knownGoodPeers before calling appendPeers, otherwise the GOOD_PEER_TIMEOUT filter
     * would discard these same addresses; the bad-peer filter still applies.
     */
    public void reuseKnownPeers() {
        synchronized (peerConnections) {
            List<SocketAddress> peers = new ArrayList<>(knownGoodPeers.keySet());
            knownGoodPeers.clear();
            appendPeers(peers);
        }
    }

    /**
     * Clearing started first makes pending connects close when they complete, and clearing
     * pendingPeers stops the close handlers from dialling new peers. shutdownNow interrupts the
     * running tracker tasks, then each connection is stopped and uglyReset is called on it, so a
     * later start() can create fresh ones.
     */
    public void stop() {
        started.set(false);
        synchronized (peerConnections) {
            pendingPeers.clear();
            for (PeerConnection peerConnection : peerConnections.values()) {
                peerConnection.close();
            }
            peerConnections.clear();
        }
        if (trackerConnectionThreads != null) {
            trackerConnectionThreads.shutdown();
            trackerConnectionThreads.shutdownNow();
            trackerConnectionThreads = null;
            for (AbstractTrackerConnection trackerConnection : trackerConnections) {
                trackerConnection.stop();
                trackerConnection.uglyReset();
            }
            trackerConnections.clear();
        }
    }

    public int getActivePeers() {
        int counter = 0;
        synchronized (peerConnections) {
            for (PeerConnection peerConnection : peerConnections.values()) {
                if (peerConnection.isDownloadingFrom()) {
                    counter++;
                }
            }
            return counter;
        }
    }

    public int getConnectedPeers() {
        synchronized (peerConnections) {
            return peerConnections.size();
        }
    }

    public int getPendingPeersCount() {
        synchronized (peerConnections) {
            return pendingPeers.size();
        }
    }

    /**
     * Returns the static count for all engines, which includes connections still being dialled,
     * not this torrent's connectionsCount.
     */
    public int getConnectionsCount() {
        return globalConnections.get();
    }

    public void increaseUploadedCounter(long amount) {
        uploadedTotal.addAndGet(amount);
    }

    public void increaseDownloadedCounter(long amount) {
        downloadedTotal.addAndGet(amount);
    }

    /**
     * Bytes per second measured over the most recent check interval of the shared traffic counter.
     */
    public long getDownloadSpeed() {
        return counter.trafficCounter().lastReadThroughput();
    }

    public long getUploadSpeed() {
        return counter.trafficCounter().lastWriteThroughput();
    }

    public int getDownloadingFromCount() {
        int count = 0;
        synchronized (peerConnections) {
            for (PeerConnection peerConnection : peerConnections.values()) {
                if (peerConnection.isDownloadingFrom()) {
                    count++;
                }
            }
            return count;
        }
    }

    public int getUploadingToCount() {
        int count = 0;
        synchronized (peerConnections) {
            for (PeerConnection peerConnection : peerConnections.values()) {
                if (peerConnection.isUploadingTo()) {
                    count++;
                }
            }
            return count;
        }
    }

    public long getDownloadedTotal() {
        return downloadedTotal.get();
    }

    public long getUploadedTotal() {
        return uploadedTotal.get();
    }

    /**
     * A second registration for the same address replaces the earlier connection.
     */
    public void registerConnection(SocketAddress socketAddress, PeerConnection peerConnection) {
        synchronized (peerConnections) {
            peerConnections.put(socketAddress, peerConnection);
        }
    }

    public GlobalTrafficShapingHandler getCounter() {
        return counter;
    }

    /**
     * Ignores events for other torrents; the broadcast to every connection runs on an event-loop
     * thread while holding the peerConnections monitor.
     */
    @Subscribe
    public void haveNewPiece(final NewPieceEvent event) {
        if (event.getInfoHashString().equals(torrent.getInfoHashString())) {
            workerGroup.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (peerConnections) {
                        for (PeerConnection peerConnection : peerConnections.values()) {
                            peerConnection.haveNewPiece(event.getIndex());
                        }
                    }
                }
            });
        }
    }

    public boolean isOurInfoHash(byte[] infoHash) {
        return Arrays.equals(infoHash, torrent.getInfoHash());
    }

    public StorageEngine getStorageEngine() {
        return storageEngine;
    }

    /**
     * Returns an immutable snapshot; every key is cast to InetSocketAddress, so registered
     * addresses must be of that type.
     */
    public List<PeerStatus> getPeerStatuses() {
        ImmutableList.Builder<PeerStatus> builder = ImmutableList.builder();
        synchronized (peerConnections) {
            for (Map.Entry<SocketAddress, PeerConnection> entry : peerConnections.entrySet()) {
                builder.add(new PeerStatus((InetSocketAddress) entry.getKey(), entry.getValue().getDownloadSpeed(),
                        entry.getValue().getUploadSpeed(), entry.getValue().getPeerVersionString()));
            }
        }
        return builder.build();
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public boolean isDownloadingMetadata() {
        return torrent.isPartial();
    }

    public int getNextMetadataBlockIndex() {
        return torrent.getNextMetadataBlockIndex();
    }

    /**
     * Returns true straight away if the torrent is no longer partial, and otherwise returns the
     * result of Torrent.putMetadataBlock. When a block completes the metadata, the torrent is
     * saved and MetadataCompleteEvent is posted. The monitor makes blocks from different peers
     * reach the torrent one at a time.
     */
    public boolean putMetadataBlock(ByteBuffer block, int index, int metadataSize) {
        synchronized (peerConnections) {
            boolean metadataDone = true;
            if (torrent.isPartial()) {
                metadataDone = torrent.putMetadataBlock(block, index, metadataSize);
                if (metadataDone) {
                    storageEngine.saveTorrent();
                    eventBus.post(new MetadataCompleteEvent(torrent.getInfoHashString()));
                }
            }
            return metadataDone;
        }
    }

    public void suggestMetadataSize(int metadataSize) {
        torrent.suggestMetadataSize(metadataSize);
    }

    public boolean isStarted() {
        return started.get();
    }

    /**
     * Calls proceedDownload on every registered connection while holding the monitor.
     */
    public void kickStartAllPeers() {
        synchronized (peerConnections) {
            for (PeerConnection peerConnection : peerConnections.values()) {
                peerConnection.proceedDownload();
            }
        }
    }

    /**
     * Runs another dial round under the current limits, for example after pendingPeers has grown
     * or slots have been freed.
     */
    public void kickPeerConnection() {
        synchronized (peerConnections) {
            initPeerConnections();
        }
    }
}
