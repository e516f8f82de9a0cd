/*
 * Runs the swarm side of one torrent. start() starts the peer registry, creates and submits one
 * tracker client per announce URL, and starts a speed monitor; stop() stops these again. Addresses
 * and connections passed in here go straight to the registry, which owns every peer connection.
 * When a NewPieceEvent for this torrent's info hash arrives on the event bus, a have for that
 * piece is sent to all peers on the worker event loop. Tracker clients and their status objects
 * are held in two collections, so status readers never take the trackers lock.
 */
package com.dalmeria.cattorrent.piece;

import com.google.common.collect.Sets;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.events.NewPieceEvent;
import com.dalmeria.cattorrent.model.PeerInfo;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.cattorrent.factory.PeerRegistry;
import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.stats.PeerStats;
import com.dalmeria.cattorrent.tracker.PeerConnection;
import com.dalmeria.cattorrent.tracker.TrackerClient;
import com.dalmeria.cattorrent.tracker.TrackerConnectionFactory;

import io.netty.channel.EventLoopGroup;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class PeerManager {
    /**
     * Static, so it is created once per class load and shared by every PeerManager. It is an
     * eight-character prefix plus 12 characters from BytesCodec, encoded one byte per character as
     * ISO-8859-1.
     */
    public static final byte[] peerId = ("-CT0038-" + BytesCodec.randomString(12)).getBytes(TorrentParser.ISO_8859_1);
    /**
     * Guarded by its own monitor in connectTrackers and stop.
     */
    private final Set<TrackerClient> trackers = Sets.newHashSet();
    /**
     * Copy-on-write list, so readers of getTrackers can iterate while trackers are added or the
     * list is cleared.
     */
    private final List<Tracker> trackerStatuses = new CopyOnWriteArrayList<>();
    /**
     * Raised by start and lowered by stop; read only through isRunning.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Torrent metainfo;
    private final InetSocketAddress listenAddress;
    private final EventLoopGroup eventLoop;
    private final PeerRegistry connectionPool;
    private final GlobalTrafficShapingHandler trafficShaper;
    private final SpeedMonitor speedMonitor;
    private final PeerStats peerStats;

    public PeerManager(Torrent metainfo, PeerStats peerStats, InetSocketAddress listenAddress, EventLoopGroup workerEventLoop, EventLoopGroup executorEventLoop, PeerRegistry connectionPool, GlobalTrafficShapingHandler trafficShaper, EventBus bus) {
        this.metainfo = metainfo;
        this.listenAddress = listenAddress;
        this.eventLoop = workerEventLoop;
        this.connectionPool = connectionPool;
        this.trafficShaper = trafficShaper;
        // The executor loop drives the speed monitor, while the worker loop runs the trackers and
        // the have broadcasts.
        this.speedMonitor = new SpeedMonitor(executorEventLoop, trafficShaper, bus, peerStats);
        this.peerStats = peerStats;
    }

    /**
     * Bytes of the selected files not yet downloaded, which the trackers are told as "left".
     */
    public long getLeft() {
        // Clamped at zero, so with size 100 and downloaded 120 the trackers are told 0 rather than
        // -20.
        return Math.max(0L, peerStats.getSize() - peerStats.getDownloaded());
    }

    /**
     * One tracker client per announce URL. URLs the factory returns null for are skipped. Each
     * tracker is submitted to the worker loop and recorded under the trackers lock, which
     * stop() also holds while stopping and clearing them.
     */
    private void connectTrackers() {
        Collection<String> announceUrls = this.metainfo.getAnnounceUrls();
        if (!announceUrls.isEmpty()) {
            synchronized (this.trackers) {
                for (String urlString : announceUrls) {
                    TrackerClient tracker = TrackerConnectionFactory.create(this,
                            urlString, this.metainfo.getInfoHashBytes(),
                            this.listenAddress.getAddress(), this.listenAddress.getPort(), this.eventLoop);
                    if (tracker != null) {
                        this.eventLoop.submit(tracker);
                        this.trackers.add(tracker);
                        this.trackerStatuses.add(tracker.getStatus());
                    }
                }
            }
        }
    }

    /**
     * The flag is raised first, then the registry, trackers and speed monitor start in that order.
     * Each call connects trackers again, so a start should be paired with one stop.
     */
    public void start() {
        running.set(true);
        connectionPool.start();
        connectTrackers();
        speedMonitor.start();
    }

    public void connect(SocketAddress address, PeerConnection connection) {
        connectionPool.registerPeer(address, connection);
    }

    /**
     * Candidates are queued and a dial round is triggered at once, instead of waiting for
     * flushPeers.
     */
    public void addAddresses(Collection<SocketAddress> addresses) {
        connectionPool.addCandidates(addresses);
        connectionPool.connectMorePeers();
    }

    /**
     * Undoes start: the flag is lowered, the monitor and registry are stopped, then each tracker
     * is stopped under the lock. Both tracker collections are emptied, so a later start builds
     * them again from the announce URLs.
     */
    void stop() {
        running.set(false);
        speedMonitor.stop();

        connectionPool.stop();
        synchronized (trackers) {
            for (TrackerClient tracker : trackers) {
                tracker.stop();
            }
            trackers.clear();
        }
        trackerStatuses.clear();
    }

    public PeerRegistry getConnectionPool() {
        return connectionPool;
    }

    public GlobalTrafficShapingHandler getTrafficShaper() {
        return trafficShaper;
    }

    List<PeerInfo> getPeerInfos() {
        return connectionPool.getPeerInfos();
    }

    boolean isRunning() {
        return running.get();
    }

    /**
     * Has every live peer request pieces again (the connections stay), then dials
     * the already known addresses again.
     */
    void reset() {
        connectionPool.requestPiecesFromAll();
        connectionPool.reconnectKnown();
    }

    void flushPeers() {
        connectionPool.connectMorePeers();
    }

    List<Tracker> getTrackers() {
        // Returns the live list, not a copy, so callers see later additions and the clear done by
        // stop.
        return trackerStatuses;
    }

    @Subscribe
    public void haveNewPiece(NewPieceEvent event) {
        // Events for other torrents on the same bus are ignored, by comparing the string form of
        // the info hash.
        if (event.getInfoHash().equals(metainfo.getInfoHashString())) {
            // The broadcast runs on the worker loop rather than on the thread that posted the
            // event.
            eventLoop.execute(new Runnable() {
                @Override
                public void run() {
                    connectionPool.sendHaveToAll(event.getPiece());
                }
            });
        }
    }
}
