/*
 * Tracks the peers of one torrent and keeps its outgoing connections topped up. addCandidates
 * filters addresses by recent success or failure into a pending set, connectMorePeers dials from
 * that set within a per-registry and a process-wide limit, and Netty listeners record each
 * outcome, send the handshake on success and dial more on close or failure. Per-registry state is
 * guarded by one reentrant read-write lock, while the static connection counter shared by all
 * registries has its own static monitor. start must run before candidates are accepted or dialed,
 * and stop keeps the connected and failed records for the next start.
 */
package com.dalmeria.cattorrent.factory;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.piece.PieceManager;
import com.dalmeria.cattorrent.events.PeerDisconnectedEvent;
import com.dalmeria.cattorrent.model.PeerInfo;
import com.dalmeria.cattorrent.model.PeerRecord;
import com.dalmeria.cattorrent.stats.PeerStats;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.messages.HandshakeMessage;
import com.dalmeria.cattorrent.tracker.PeerConnection;
import com.dalmeria.cattorrent.engine.OutgoingPipelineInitializer;
import com.dalmeria.cattorrent.piece.PeerManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerRegistry {
    /**
     * Channel attribute pointing back to the owning registry; it is set once an outgoing connect
     * succeeds and cleared to null on close, on a failed connect, or on a connect that completes
     * after stop.
     */
    public static final AttributeKey<PeerRegistry> REGISTRY_KEY = AttributeKey.valueOf("peersRegistry");
    /**
     * Static monitor shared by every registry instance; it guards only connectionCount, so
     * registries of different torrents update the counter one at a time.
     */
    private static final Object lock = new Object();
    private static final Logger log = LoggerFactory.getLogger(PeerRegistry.class);
    /**
     * Process-wide count over all registries, raised for each dialed connect and each registered
     * peer and lowered on failed connects, on connects completing after stop and on every
     * disconnect.
     */
    static int connectionCount = 0;
    /**
     * Reentrant, so a method holding the write lock can call others that lock again, and the
     * write-lock holder may also take the read lock used by isStarted; a read-lock holder cannot
     * upgrade to write.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * In-flight outgoing connects keyed by their future; entries leave on success, on failure, or
     * all at once in stop.
     */
    private final Map<ChannelFuture, SocketAddress> pendingConnects = new HashMap<>();
    private final Map<SocketAddress, PeerConnection> activePeers = new HashMap<>();
    /**
     * An address enters this map only after leaving failedTimes and vice versa, so it is held by
     * at most one of the two.
     */
    private final Map<SocketAddress, PeerRecord> connectedTimes = new HashMap<>();
    private final Map<SocketAddress, PeerRecord> failedTimes = new HashMap<>();
    /**
     * Addresses waiting to be dialed; being a set, it merges duplicate candidates, and its size is
     * reported to stats as the peer count.
     */
    private final Set<SocketAddress> pendingAddresses = new HashSet<>();
    private boolean started = false;
    private final ChannelGroup channelGroup;
    private final EventBus eventBus;
    private final Torrent torrent;
    private final PeerStats stats;
    private final PieceManager pieceManager;
    private final int port;
    private final ChannelHandler handler;
    private final EventLoopGroup eventLoop;
    private final CloseListener closeListener;
    private final ConnectListener connectListener;

    /**
     * Package-private; the two listeners are built once here and shared by every channel and peer
     * of this registry, and handler is installed on each outgoing channel by connect.
     */
    PeerRegistry(
            ChannelGroup channelGroup,
            EventBus eventBus,
            Torrent torrent,
            PeerStats stats,
            PieceManager pieceManager,
            int port,
            OutgoingPipelineInitializer handler,
            EventLoopGroup eventLoop
    ) {
        this.channelGroup = channelGroup;
        this.eventBus = eventBus;
        this.torrent = torrent;
        this.stats = stats;
        this.pieceManager = pieceManager;
        this.port = port;
        this.handler = handler;
        this.eventLoop = eventLoop;

        this.closeListener = new CloseListener();
        this.connectListener = new ConnectListener();
    }

    /**
     * Runs when a channel or peer closes: it clears the attribute, unregisters the peer, posts a
     * disconnect event for this torrent and dials replacements.
     */
    class CloseListener implements ChannelFutureListener {

        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            onClose(future);
        }

        public void onClose(ChannelFuture future) {
            // The work runs as a task on eventLoop instead of inside the listener call;
            // onDisconnected and connectMorePeers within it each take the write lock.
            eventLoop.submit(new Runnable() {
                @Override
                public void run() {
                    log.debug("Connection to {} closed", future.channel().remoteAddress());
                    future.channel().attr(REGISTRY_KEY).set(null);
                    onDisconnected(future.channel().remoteAddress());
                    eventBus.post(new PeerDisconnectedEvent(torrent.getInfoHashString()));
                    // After stop, connectMorePeers returns at once, so closes caused by stop dial
                    // nothing new.
                    connectMorePeers();
                }
            });
        }
    }

    /**
     * Completes each outgoing connect: while started it dispatches to onSuccess or onFailure, and
     * after stop it closes the channel and undoes the counter increment made when the connect was
     * dialed.
     */
    class ConnectListener implements ChannelFutureListener {
        @Override
        public void operationComplete(ChannelFuture future) throws Exception {
            handle(future);
        }

        public void handle(ChannelFuture future) throws Exception {
            log.info("Operation {} for channel {}", future.isSuccess() ? "succeed" : "failed", future.channel());

            Channel channel = future.channel();

            // When this listener runs inside connectMorePeers on an already completed future, the
            // calling thread holds the write lock, and reentrancy lets isStarted take the read
            // lock anyway.
            if (isStarted()) {
                if (future.isSuccess()) {
                    onSuccess(future);
                } else {
                    onFailure(future);
                }
            } else {
                // Futures cancelled by stop land here too, because stop clears started first; the
                // open check skips channels already closed.
                if (channel.isOpen()) {
                    channel.attr(REGISTRY_KEY).set(null);
                    channel.close();
                }
                decrementConnections();
                log.info("Closed connection {}, because torrent is stopped", future.channel());
            }
        }

        private void onSuccess(ChannelFuture future) throws IOException {
            // onConnected moves the channel from the in-flight map into channelGroup, so the local
            // total used by connectMorePeers stays the same.
            onConnected(future);

            Channel channel = future.channel();

            channel.attr(PeerRegistry.REGISTRY_KEY).set(PeerRegistry.this);
            // The close listener is attached only after success; a failed connect is cleaned up by
            // onFailure instead.
            channel.closeFuture().addListener(PeerRegistry.this.closeListener);
            channel.writeAndFlush(
                    new HandshakeMessage(torrent.getInfoHashBytes(), PeerManager.peerId).encode()
            );

            log.info("Handshake sent for {}", channel);
        }

        private void onFailure(ChannelFuture future) {
            log.debug("Start handling failed connection {}", future.channel());

            if (future.cause() != null) {
                log.info("Connection unsuccessful: {}", future.cause().getMessage());
            } else {
                log.error("Connection unsuccessful(unknown reason)");
            }

            // The failure is recorded and the counter lowered before connectMorePeers, so the
            // freed slot and the failed address's 10-minute block both apply to the next dialing
            // round.
            future.channel().attr(REGISTRY_KEY).set(null);
            onConnectFailed(future);
            decrementConnections();
            connectMorePeers();

            log.debug("Stop handling failed connection {}", future.channel());
        }
    }

    /**
     * Moves the address from in-flight to failed, dropping any connected record; the failed record
     * keeps it out of addCandidates for 10 minutes. An untracked future gives a null address,
     * which HashMap accepts as a key.
     */
    private void onConnectFailed(ChannelFuture future) {
        writeLock.lock();

        try {
            SocketAddress address = pendingConnects.remove(future);
            if (address == null) {
                log.info("Registry {}: unexpected peer {} failed to connect", torrent.getInfoHashString(), future);
            }
            connectedTimes.remove(address);
            failedTimes.put(address, new PeerRecord(address));
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The channel joins channelGroup before the lock is taken. While started, a connected record
     * replaces any failed one and blocks re-dialing for 2 minutes; after stop the channel is
     * closed instead, and a ChannelGroup drops closed channels on its own.
     */
    private void onConnected(ChannelFuture future) {
        channelGroup.add(future.channel());

        writeLock.lock();

        try {
            SocketAddress address = future.channel().remoteAddress();

            if (started) {
                if (pendingConnects.remove(future) == null) {
                    log.info("Registry {}: unexpected peer {} connected", torrent.getInfoHashString(), address);
                }

                failedTimes.remove(address);
                connectedTimes.put(address, new PeerRecord(address));
            } else {
                log.info("Peer {} connected but engine is stopped, closing connection", address);
                future.channel().close();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Lowers the global counter on every close, whether or not a peer was registered at the
     * address; only a registered peer is removed and disconnected, and that call happens after the
     * lock is released.
     */
    private void onDisconnected(SocketAddress address) {
        PeerConnection peer;
        writeLock.lock();
        try {
            decrementConnections();
            peer = activePeers.remove(address);
            stats.setActivePeers(activePeers.size());
        } finally {
            writeLock.unlock();
        }

        if (peer != null) {
            peer.disconnect();
        }
    }

    /**
     * Uses the static monitor, not rwLock, because the counter is shared across registries; the
     * log shows this registry's open channels beside the global value.
     */
    private void decrementConnections() {
        synchronized (lock) {
            connectionCount--;
            log.debug("Decrementing connections counter local: {} global {}", channelGroup.size(), connectionCount);
        }
    }

    private boolean isStarted() {
        readLock.lock();
        try {
            return started;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Registers the new peer under the channel's remote address; a second peer from the same
     * address replaces the first in activePeers.
     */
    public PeerConnection createPeer(ChannelHandlerContext channelHandlerContext) {
        PeerConnection peer = new PeerConnection(pieceManager, torrent, channelHandlerContext, eventBus, port);
        registerPeer(channelHandlerContext.channel().remoteAddress(), peer);
        return peer;
    }

    /**
     * Nonblocking connect with a 10-second connect timeout. The caller tracks the returned future
     * and then adds connectListener, so the listener always finds the future tracked.
     */
    ChannelFuture connect(SocketAddress address) {
        Bootstrap bootstrap = new Bootstrap();
        bootstrap.option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT);
        bootstrap.group(eventLoop);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
        bootstrap.remoteAddress(address);
        bootstrap.handler(handler);

        return bootstrap.connect();
    }

    /**
     * Repeated calls return early. Clearing started first makes listeners fired by the closes and
     * cancels below take their stopped paths; activePeers entries leave through closeListener as
     * channels close.
     */
    public void stop() {
        writeLock.lock();
        try {
            if (!started) {
                return;
            }
            started = false;
            pendingAddresses.clear();
            stats.setPeers(pendingAddresses.size());
            channelGroup.close();
            for (ChannelFuture future : pendingConnects.keySet()) {
                // A cancelled future completes, so connectListener then sees started false, closes
                // the channel if open and lowers the counter.
                future.cancel(true);
            }
            pendingConnects.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Unlike requestPiecesFromAll, the sends run with the read lock held, so registrations wait
     * until every send returns.
     */
    public void sendHaveToAll(int pieceIndex) {
        readLock.lock();
        try {
            for (PeerConnection peer : activePeers.values()) {
                peer.sendHave(pieceIndex);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Raises the global counter and attaches closeListener, whose onDisconnected later lowers the
     * counter again when the peer closes.
     */
    public void registerPeer(SocketAddress address, PeerConnection peer) {
        writeLock.lock();
        try {
            activePeers.put(address, peer);
            peer.addCloseListener(closeListener);
            stats.setActivePeers(activePeers.size());

            synchronized (lock) {
                connectionCount++;
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * The input is copied before locking, so the caller's collection is never changed, and
     * candidates are discarded while stopped. Example: a peer connected 90 s ago gives 90000 <
     * 120000 and is skipped; one that failed 15 minutes ago gives 900000 >= 600000 and is kept.
     */
    public void addCandidates(Collection<SocketAddress> addresses) {
        Set<SocketAddress> candidates = Sets.newHashSet(addresses);
        writeLock.lock();
        try {
            if (!started) {
                return;
            }
            candidates.removeAll(activePeers.keySet());

            // skip peers connected within the last 2 minutes or failed within the last 10 minutes
            Iterator<SocketAddress> iter = candidates.iterator();
            while (iter.hasNext()) {
                SocketAddress address = iter.next();

                if (connectedTimes.containsKey(address)) {
                    if (System.currentTimeMillis() - connectedTimes.get(address).getTimestamp() < 120000) {
                        iter.remove();
                        // Skips the failure check for an address already removed; a second
                        // iter.remove() on the same element would throw IllegalStateException.
                        continue;
                    }
                }

                if (failedTimes.containsKey(address)) {
                    if (System.currentTimeMillis() - failedTimes.get(address).getTimestamp() < 10 * 60 * 1000) {
                        iter.remove();
                    }
                }
            }

            pendingAddresses.addAll(candidates);
            stats.setPeers(pendingAddresses.size());
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * started is set before reconnectKnown because addCandidates and connectMorePeers both return
     * at once while stopped.
     */
    public void start() {
        writeLock.lock();
        try {
            started = true;
            reconnectKnown();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Requeues every address with a connected record. The records are cleared first, or the
     * 2-minute check in addCandidates would drop them; since an address is never in both maps, no
     * failure record blocks them either. While stopped the records are still cleared but nothing
     * is queued.
     */
    public void reconnectKnown() {
        writeLock.lock();
        try {
            ImmutableList<SocketAddress> knownPeers = ImmutableList.copyOf(connectedTimes.keySet());
            connectedTimes.clear();
            addCandidates(knownPeers);
            connectMorePeers();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns an immutable list, empty when no peer is registered.
     */
    public List<PeerInfo> getPeerInfos() {
        ImmutableList.Builder<PeerInfo> result = ImmutableList.builder();
        readLock.lock();
        try {
            for (PeerConnection peer : activePeers.values()) {
                result.add(peer.getStats());
            }
        } finally {
            readLock.unlock();
        }

        return result.build();
    }

    /**
     * Calls requestPieces on a snapshot of peers, taken so the calls run without the lock held.
     */
    public void requestPiecesFromAll() {
        List<PeerConnection> peers;
        readLock.lock();
        try {
            peers = ImmutableList.copyOf(activePeers.values());
        } finally {
            readLock.unlock();
        }

        for (PeerConnection peer : peers) {
            peer.requestPieces();
        }
    }

    /**
     * Example: with 60 global connections, 40 open channels here, 8 in flight and 30 pending
     * addresses, the loop dials 2, leaving 62 global, 50 local and 28 pending. Each address leaves
     * the pending set before it is dialed, so one queueing gives one attempt.
     */
    public void connectMorePeers() {
        writeLock.lock();
        try {
            if (!started)
                return;

            Iterator<SocketAddress> iter = pendingAddresses.iterator();
            List<ChannelFuture> issued = new ArrayList<>();
            // at most 100 connections over all registries and 50 for this one
            synchronized (lock) {
                while (connectionCount < 100 && channelGroup.size() + pendingConnects.size() < 50 && iter.hasNext()) {
                    SocketAddress address = iter.next();
                    iter.remove();
                    ChannelFuture future = connect(address);
                    // Counted at dial time, under the static monitor already held by this loop.
                    connectionCount++;
                    pendingConnects.put(future, address);
                    issued.add(future);
                    log.debug("Incrementing connections counter local: {} global {}", channelGroup.size() + pendingConnects.size(), connectionCount);
                }
            }
            // Listeners are added once every new future is tracked and the loop is done, because
            // a connect that already failed runs its listener at once, which calls this method.
            for (ChannelFuture future : issued) {
                future.addListener(connectListener);
            }
            stats.setPeers(pendingAddresses.size());
        } catch (Throwable e) {
            log.error("Something went wrong with connectMorePeers", e);
        } finally {
            writeLock.unlock();
        }
    }
}
