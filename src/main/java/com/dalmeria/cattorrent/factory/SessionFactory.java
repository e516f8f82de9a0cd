/*
 * Builds one torrent session from its parts in a fixed order: a new event bus named by the
 * torrent's info hash, one statistics object, the piece manager, then the peer manager with its
 * channel group, outgoing shaper, pipeline initializer and peer registry, and last the session
 * itself. The piece manager must exist before the peer manager, because the registry inside the
 * peer manager is given it. The peer manager and the session are both subscribed to the new bus.
 * The event loop groups and the incoming shaping handler come from the caller; everything else
 * here is created fresh for each session.
 */
package com.dalmeria.cattorrent.factory;

import com.google.common.eventbus.EventBus;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.piece.PeerManager;
import com.dalmeria.cattorrent.piece.PieceManager;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.storage.FileAccessor;
import com.dalmeria.cattorrent.client.state.StateStore;
import com.dalmeria.cattorrent.stats.PeerStats;
import com.dalmeria.cattorrent.stats.TorrentStats;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.dalmeria.cattorrent.engine.OutgoingPipelineInitializer;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.BitSet;

/**
 * Factory for {@link TorrentSession}
 */
public class SessionFactory {

    /**
     * Each call makes a new bus, so subscribers registered for one torrent never receive events
     * posted on another torrent's bus; the identity only names the bus.
     */
    private EventBus createEventBus(String identity) {
        return new EventBus(identity);
    }

    /**
     * The incoming handler passed to createSession reaches the initializer here, beside the
     * outgoing handler that is made for each session.
     */
    private OutgoingPipelineInitializer createPipelineInitializer(String identity,
                                                                  GlobalTrafficShapingHandler outgoingShapingHandler,
                                                                  GlobalTrafficShapingHandler incomingShapingHandler) {

        return new OutgoingPipelineInitializer(identity, outgoingShapingHandler, incomingShapingHandler);
    }

    private PeerManager createPeerManager(Torrent torrent,
                                          PeerStats stats,
                                          InetSocketAddress localAddress,
                                          EventLoopGroup parentLoopGroup,
                                          EventLoopGroup childLoopGroup,
                                          PieceManager pieceManager,
                                          EventBus eventBus,
                                          GlobalTrafficShapingHandler incomingShapingHandler) {

        // A new group for each session holds the peer channels handed to the registry;
        // GlobalEventExecutor serves the group's own futures instead of the child loop group.
        ChannelGroup channelGroup = new DefaultChannelGroup("PeersRegistryChannelGroup", GlobalEventExecutor.INSTANCE);
        // Unlike the incoming handler, which the caller passes in, the outgoing shaper is created
        // here on the child loop group and recomputes its traffic counters every 1000 ms.
        GlobalTrafficShapingHandler outgoingShapingHandler = new GlobalTrafficShapingHandler(childLoopGroup, 1_000);

        OutgoingPipelineInitializer outgoingPipelineInitializer =
                createPipelineInitializer(torrent.getInfoHashString(), outgoingShapingHandler, incomingShapingHandler);

        // The registry gets only the port of the local address, plus the piece manager built
        // earlier; it is obtained through the overridable createPeerRegistry rather than
        // constructed inline.
        PeerRegistry peerRegistry = createPeerRegistry(channelGroup, eventBus, torrent, stats,
                pieceManager, localAddress.getPort(), outgoingPipelineInitializer, childLoopGroup);

        PeerManager peerManager = new PeerManager(torrent, stats,
                localAddress, parentLoopGroup,
                childLoopGroup, peerRegistry,
                outgoingShapingHandler, eventBus);
        // Registering puts the peer manager's subscriber methods on this session's bus; without
        // it, events posted on the bus would not reach the peer manager.
        eventBus.register(peerManager);
        return peerManager;
    }

    private PieceManager createPieceManager(TorrentConfig torrentConfig,
                                            Torrent torrent,
                                            TorrentStats stats,
                                            BitSet resumeSet,
                                            FileAccessor fileAccessor,
                                            EventBus eventBus,
                                            StateStore stateStore) {
        // The sequential download flag of the stored config is passed in; the statistics take
        // the same flag.
        return new PieceManager(torrent, stats, resumeSet, eventBus, torrentConfig.isSequentialDownload(),
                fileAccessor, stateStore);
    }

    /**
     * Creates TorrentSession
     *
     * @param torrent          .torrent object
     * @param torrentConfig    resuming related info
     * @param localAddress     local address
     * @param parentLoopGroup  parent channel event loop group
     * @param childLoopGroup   child channel event loop group
     * @param incomingHandler  traffic shaper
     * @param fileAccessor     file accessor
     * @param stateStore       state store
     * @return instance of torrent session
     */
    public TorrentSession createSession(Torrent torrent,
                                        TorrentConfig torrentConfig,
                                        BitSet resumeSet,
                                        InetSocketAddress localAddress,
                                        EventLoopGroup parentLoopGroup,
                                        EventLoopGroup childLoopGroup,
                                        GlobalTrafficShapingHandler incomingHandler,
                                        FileAccessor fileAccessor,
                                        StateStore stateStore) {

        final EventBus eventBus = createEventBus(torrent.getInfoHashString());
        // Downloaded and size both start at 0, whatever the resume set holds, so getPercentDone
        // sees a size of 0 until setSize or addSize runs. This one object is handed on as
        // TorrentStats to the piece manager and as PeerStats to the peer manager, so both write to
        // the same figures.
        final TorrentStatistics stats = new TorrentStatistics(torrent, torrentConfig.getState(),
                torrentConfig.getDownloadPath(), 0, 0, torrentConfig.isSequentialDownload(),
                fileAccessor);
        final PieceManager pieceManager = createPieceManager(torrentConfig, torrent, stats, resumeSet,
                fileAccessor, eventBus, stateStore);
        // Built after the piece manager because the peer registry created inside it takes that
        // manager.
        final PeerManager peerManager = createPeerManager(torrent, stats, localAddress, parentLoopGroup,
                childLoopGroup, pieceManager, eventBus, incomingHandler);

        TorrentSession session = new TorrentSession(torrent, stats, childLoopGroup,
                pieceManager, peerManager, eventBus);
        // The session is registered last, after the client was registered inside
        // createPeerManager, so both are on the bus before the session is returned.
        eventBus.register(session);
        return session;
    }

    // factory method
    PeerRegistry createPeerRegistry(ChannelGroup channelGroup,
                                    EventBus eventBus, Torrent torrent,
                                    PeerStats stats,
                                    PieceManager pieceManager,
                                    int port,
                                    OutgoingPipelineInitializer outgoingPipelineInitializer,
                                    EventLoopGroup childLoopGroup) {
        // createPeerRegistry is package-private and not final, so a subclass in the same package
        // can override it to supply its own registry; createPeerManager always goes through it.
        return new PeerRegistry(channelGroup, eventBus, torrent, stats,
                pieceManager, port, outgoingPipelineInitializer, childLoopGroup);
    }

}
