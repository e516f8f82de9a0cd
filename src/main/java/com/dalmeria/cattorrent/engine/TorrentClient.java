/*
 * Runs a BitTorrent client that owns many torrent sessions, caps how many may be downloading at
 * once, and saves every change to a state store. start() reloads the saved sessions, picks the TCP
 * port and then launches run() on its own thread, which starts DHT and binds the listening socket.
 * Sessions are kept both in a map by name and in a list whose order is their priority. Queued
 * sessions are started from the front of that list and excess ones are queued from the back. Event
 * handlers keep the stored configuration in step with each session and refill free slots.
 */
package com.dalmeria.cattorrent.engine;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.client.state.StateStore;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.events.FileMove;
import com.dalmeria.cattorrent.events.PeerDisconnectedEvent;
import com.dalmeria.cattorrent.events.MetadataCompleteEvent;
import com.dalmeria.cattorrent.events.StateChange;
import com.dalmeria.cattorrent.factory.SessionFactory;
import com.dalmeria.cattorrent.storage.FileAccessor;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.io.PortFinder;
import com.dalmeria.cattorrent.dht.model.NodeId;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.model.Condition;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TorrentClient implements Runnable {

    /**
     * Sessions are kept in two collections: this map looks them up by session name, and the list
     * holds the same sessions in priority order. Both are changed together in addTorrent, start()
     * and removeTorrent.
     */
    private static final Logger logger = LoggerFactory.getLogger(TorrentClient.class);

    private final Map<String, TorrentSession> engines = Maps.newHashMap();
    /**
     * List order is the queue priority: startQueued starts from the front, suspendExcess queues
     * from the back, and every reorder or removal is saved through stateStore.saveOrder.
     */
    private final List<TorrentSession> engineList = Lists.newArrayList();
    private final InetAddress localAddress;
    private final boolean useDefaultPort;
    private final int basePort;

    /**
     * Upper bound of the port search range. The constructor widens it so that it is always above
     * basePort.
     */
    private final int maxPort;

    private EventLoopGroup torrentWorkerGroup;
    private EventLoopGroup dhtWorkerGroup;
    private EventLoopGroup trafficWorkerGroup;
    private EventLoopGroup bossGroup;
    private Thread mainThread;
    private DhtEngine dhtServer;
    private ChannelFuture serverChannelFuture;
    private final FileAccessor fileAccessor;
    private final StateStore stateStore;
    private GlobalTrafficShapingHandler trafficShapingHandler;
    private int maxActiveTorrents;
    private AtomicBoolean started = new AtomicBoolean();
    /**
     * The TCP port is chosen in start(). Sessions are told this port, and run() binds it.
     */
    private int port;
    /**
     * Conditions that hold torrents back. While this set is non-empty, tryStart suspends a torrent
     * instead of starting or queueing it.
     */
    private EnumSet<Condition> flags = EnumSet.noneOf(Condition.class);


    public TorrentClient(final InetAddress address,
                         final boolean useDefaultPort,
                         final int basePort,
                         final int maxPort,
                         final int maxActiveTorrents,
                         final FileAccessor fileAccessor,
                         final StateStore stateStore) {
        this.localAddress 		= address;
        this.useDefaultPort 	= useDefaultPort;
        this.basePort 			= basePort;
        this.fileAccessor 		= fileAccessor;
        this.stateStore			= stateStore;
        // A maximum that is not above the base falls back to a range of 100 ports; for example,
        // base 6881 with max 0 gives 6981.
        this.maxPort			= maxPort <= basePort ? basePort + 100 : maxPort;
        this.maxActiveTorrents 	= maxActiveTorrents;
    }


    // Starts the torrent if a slot is free, queues it otherwise; while any condition is set it is suspended.
    private boolean tryStart(TorrentSession engine) {
        // The flag check runs outside the lock, but the count and the start-or-queue decision are
        // made under it, so two callers cannot both take the last slot.
        if (flags.isEmpty()) {
            synchronized (this) {
                if (countActive() < maxActiveTorrents) {
                    return engine.start();
                } else {
                    return engine.queue();
                }
            }
        } else {
            // Always returns false here, even though the session is suspended.
            engine.suspend();
        }
        return false;
    }


    private synchronized void startQueued() {
        // Slots are the free places below the limit; for example, a limit of 3 with 1 downloading
        // gives 2, so the first two QUEUED sessions in list order are started.
        int slots = maxActiveTorrents - countActive();
        if (slots > 0) {
            for (Iterator<TorrentSession> engineIterator = engineList.iterator(); engineIterator.hasNext() && slots > 0; ) {
                TorrentSession engine = engineIterator.next();
                if (engine.getState().equals(TorrentState.QUEUED)) {
                    engine.start();
                    // The slot is used up whether or not start() succeeded.
                    slots--;
                }
            }
        }
    }


    private synchronized void suspendExcess() {
        // A negative value is the overflow; for example, a limit of 2 with 4 downloading gives -2,
        // so the last two downloading sessions in list order are sent back to the queue.
        int slots = maxActiveTorrents - countActive();
        if (slots < 0) {
            // Walks backwards from the end, so the lowest-priority torrents lose their slots
            // first.
            for (ListIterator<TorrentSession> engineIterator = engineList.listIterator(engineList.size()); engineIterator.hasPrevious() && slots < 0; ) {
                TorrentSession engine = engineIterator.previous();
                if (TorrentState.downloadingStates.contains(engine.getState())) {
                    engine.queue();
                    slots++;
                }
            }
        }
    }


    public synchronized TorrentSession addTorrent(Torrent torrent, HierarchicalUri destinationPath, BitSet filesToDownload, boolean sequential) throws StateManipulationException {
        // The port, event loop groups and traffic handler only exist after start(), so sessions
        // cannot be built before it.
        if (!started.get()) throw new IllegalStateException("Client should be started before adding torrents");
        String name = torrent.getInfoHashString();
        // A torrent that is already present returns null, and its stored state is left untouched.
        if (engines.containsKey(name)) {
            return null;
        }
        // Any piece data stored under this info hash is cleared before the new entry is written.
        stateStore.clearPieces(name);

        if (torrent.getFiles() != null) {
            // When the file list is known and no selection is given, every file is wanted; for 3
            // files, bits 0 to 2 are set.
            if (filesToDownload == null) {
                filesToDownload = new BitSet(torrent.getFiles().size());
                filesToDownload.set(0, torrent.getFiles().size());
            }
        } else {
            // When the file list is null, any selection the caller passed is replaced by an empty
            // set.
            filesToDownload = new BitSet();
        }

        // The configuration is stored with state NONE and then the torrent itself, before the
        // session exists.
        TorrentConfig torrentConfig = new TorrentConfig(destinationPath, TorrentState.NONE, filesToDownload, sequential);
        stateStore.putEntry(name, torrentConfig);
        stateStore.saveTorrent(torrent);

        // A new torrent starts with an empty bitfield; loadPieces below then fills in whatever it
        // finds.
        TorrentSession torrentSession = new SessionFactory().createSession(
                torrent,
                torrentConfig,
                new BitSet(),
                new InetSocketAddress(localAddress, port),
                torrentWorkerGroup,
                trafficWorkerGroup,
                trafficShapingHandler,
                fileAccessor,
                stateStore
        );

        engines.put(name, torrentSession);
        engineList.add(torrentSession);

        // The client is registered with the session before pieces are loaded and a start is tried.
        torrentSession.register(this);
        torrentSession.loadPieces();

        tryStart(torrentSession);
        // dhtServer stays null until run() creates it, and stays null when DHT is turned off, so
        // the peer search is skipped then.
        if ( dhtServer != null ) {
            dhtServer.searchPeers(torrentSession);
        }
        // The new torrent goes at the end of the list, that is, at the lowest priority, and the
        // new order is saved.
        stateStore.saveOrder(engineList);
        return torrentSession;
    }

    public synchronized void resumeSuspended() {
        // Conditions are cleared first, so tryStart can start or queue the suspended torrents.
        // Those that do not fit under the limit are queued.
        flags = EnumSet.noneOf(Condition.class);
        for (TorrentSession engine : engineList) {
            if (engine.getState() == TorrentState.SUSPENDED) {
                tryStart(engine);
            }
        }
    }

    public void setDownloadLimit(int bytes) {
        // Needs start() to have run, because the shaping handler is created there; the limit
        // covers all sessions together.
        trafficShapingHandler.setReadLimit(bytes);
    }

    public void setFileWanted(String name, int fileIndex, boolean wanted) throws StateManipulationException {
        // An unknown name does nothing. Otherwise the session's changed file set is written back
        // into its stored configuration.
        final TorrentSession torrentSession = engines.get(name);
        if (torrentSession != null) {
            torrentSession.setFileWanted(fileIndex, wanted);
            stateStore.updateEntry(name, new Function<TorrentConfig, TorrentConfig>() {
                @Override
                public TorrentConfig apply(TorrentConfig state) {
                    state.setFilesToDownload(torrentSession.getFilesToDownload());
                    return state;
                }
            });
        }
    }

    public void swapTorrents(String name1, String name2) {
        // Both indexes are found in a single pass, and the swap happens as soon as both are known.
        // If either name is missing, or both names are the same, nothing is swapped but the order
        // is still saved.
        int fromIndex=-1;
        int toIndex=-1;
        int size = engineList.size();
        for (int i=0; i < size; i++) {
            String currentName = engineList.get(i).getName();
            if (currentName.equals(name1)) {
                fromIndex = i;
            }
            else if (currentName.equals(name2)) {
                toIndex = i;
            }
            if ( fromIndex>=0 && toIndex>=0) {
                Collections.swap(engineList, fromIndex, toIndex);
                System.out.println("fromIndex = " + fromIndex + " toIndex = " + toIndex);
                break;
            }
        }
        System.out.println("enginesList = " + engineList);
        stateStore.saveOrder(engineList);
    }


    public void setFilesWanted(String name, List<String> filePaths, boolean wanted) throws StateManipulationException {
        // Same as setFileWanted, but for a list of file paths; the stored set is read back from
        // the session after the change.
        final TorrentSession torrentSession = engines.get(name);
        if (torrentSession != null) {
            torrentSession.setFilesWanted(filePaths, wanted);
            stateStore.updateEntry(name, new Function<TorrentConfig, TorrentConfig>() {
                @Override
                public TorrentConfig apply(TorrentConfig state) {
                    state.setFilesToDownload(torrentSession.getFilesToDownload());
                    return state;
                }
            });
        }
    }

    public synchronized void removeTorrent(String name, boolean removeIncomplete ) {
        // The session is taken out of both the map and the list before it is stopped, so slot
        // counting no longer sees it.
        TorrentSession torrentSession = engines.remove(name);
        Iterator<TorrentSession> iterator = engineList.iterator();
        while (iterator.hasNext()) {
            TorrentSession engine = iterator.next();
            if (name != null && name.equals(engine.getName())) {
                iterator.remove();
                break;
            }
        }
        if ( torrentSession != null ) {
            // removeIncomplete is passed through to the session, which decides what is removed
            // with it.
            torrentSession.stopAndSave(removeIncomplete);
            torrentSession.unregister(this);
        }
        // The stored entry is discarded and the order saved even when no session had this name.
        stateStore.discard(name);
        stateStore.saveOrder(engineList);
    }

    public void setFlags(EnumSet<Condition> flags) {
        // Active sessions are suspended straight away; later tryStart calls keep suspending while
        // the set is non-empty.
        this.flags = flags;
        for (TorrentSession engine : engineList) {
            if ( TorrentState.activeStates.contains(engine.getState())) {
                engine.suspend();
            }
        }
    }


    public boolean stopTorrent(String name) {
        TorrentSession torrentSession = engines.get(name);
        // False when the name is unknown or when the session's stop() reports false.
        return torrentSession != null && torrentSession.stop();
    }

    public synchronized TorrentSession getEngine(String name) {
        return engines.get(name);
    }

    public void setUploadLimit(int bytes) {
        trafficShapingHandler.setWriteLimit(bytes);
    }

    public void setSequential(String name, final boolean sequential) throws StateManipulationException {
        // Changes the session's piece order and saves the sequential flag in its stored
        // configuration.
        final TorrentSession torrentSession = engines.get(name);
        if (torrentSession != null) {
            torrentSession.setSequential(sequential);
            stateStore.updateEntry(name, new Function<TorrentConfig, TorrentConfig>() {
                @Override
                public TorrentConfig apply(TorrentConfig state) {
                    state.setSequentialDownload(sequential);
                    return state;
                }
            });
        }
    }

    public synchronized void start(EnumSet<Condition> flags) {
        // The second argument to DefaultThreadFactory is the thread priority, so these threads run
        // at minimum priority. A thread count of 0 lets Netty pick its default.
        bossGroup = new NioEventLoopGroup(
                0, new DefaultThreadFactory("bossGroup", 1));
        torrentWorkerGroup = new NioEventLoopGroup(
                0, new DefaultThreadFactory("torrentWorkerGroup", 1));
        trafficWorkerGroup = new NioEventLoopGroup(
                1, new DefaultThreadFactory("trafficWorkerGroup", 1));
        dhtWorkerGroup = new NioEventLoopGroup(
                0, new DefaultThreadFactory("dhtWorkerGroup", 1));
        // One shaping handler, with a check interval of 1000 ms, is shared by all sessions, so the
        // limits apply to the client as a whole.
        trafficShapingHandler = new GlobalTrafficShapingHandler(trafficWorkerGroup, 1000);
        this.flags = flags;
        // The TCP port is picked the same way as the UDP port, before any session is built, so
        // trackers and peers are told the port that run() binds.
        port = useDefaultPort ? PortFinder.findRandomTcpPort(basePort, maxPort): PortFinder.findFirstTcpPort(basePort, maxPort);
        InetSocketAddress inetSocketAddress = new InetSocketAddress(localAddress, port);
        // Each stored torrent is rebuilt from its configuration, metadata and bitfield. A session
        // saved as STOPPED is loaded but not started.
        for (String name : stateStore.listKeys()) {
            try {
                TorrentConfig torrentConfig = stateStore.getEntry(name);
                Torrent torrent = stateStore.getTorrent(name);
                BitSet bitSet = stateStore.getBitfield(name);
                TorrentSession torrentSession = new SessionFactory().createSession(torrent, torrentConfig, bitSet, inetSocketAddress, torrentWorkerGroup, trafficWorkerGroup, trafficShapingHandler, fileAccessor, stateStore);
                String sessionName = torrentSession.getName();
                engines.put(sessionName, torrentSession);
                torrentSession.loadPieces();
                if ( torrentSession.getState() != TorrentState.STOPPED ) {
                    tryStart(torrentSession);
                }
                // The session joins the list only after tryStart, so countActive counts only
                // sessions loaded before it.
                engineList.add(torrentSession);
                torrentSession.register(this);
            } catch (StateManipulationException e) {
                logger.error("Cannot load torrent {}", name, e);
                // Any failure while loading drops that torrent's stored entry, so it is not tried
                // again on the next start.
                stateStore.discard(name);
            } catch (Throwable t) {
                logger.error("Runtime error. Cannot load torrent {}", name, t);
                stateStore.discard(name);
            }
        }

        // addTorrent is refused until this flag is set, and torrentStateChanged ignores events
        // until then. It is set before run() starts, which closes its channel when the flag is off.
        this.started.set(true);
        // Binding and DHT setup happen on this thread in run(), so start() returns before the
        // listening port is bound.
        mainThread = new Thread(this, "TorrentClient-main");
        mainThread.start();
    }




    public boolean isLimited() {
        // True while any condition is set, that is, while new starts are being suspended.
        return !flags.isEmpty();
    }

    public synchronized void setMaxActive(int maxActive) {
        // Only one of the next two calls can act. Raising the limit frees slots for queued
        // torrents, and lowering it queues the excess; for example, going from 5 to 2 with 4
        // downloading queues 2.
        this.maxActiveTorrents = maxActive;
        startQueued();
        suspendExcess();
    }

    public void replaceFlags(EnumSet<Condition> flags) {
        this.flags = flags;
    }

    public boolean hasActive() {
        // Reads the same downloading states that countActive counts, but without the lock.
        for (TorrentSession engine : engineList) {
            if (TorrentState.downloadingStates.contains(engine.getState())) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean startTorrent(String name, boolean force) {
        TorrentSession torrentSession = engines.get(name);
        if ( torrentSession != null ) {
            // Without force, the conditions and the slot limit apply; force starts the session
            // regardless of either.
            if ( ! force ) {
                return tryStart(torrentSession);
            } else {
                return torrentSession.start();
            }
        }
        return false;
    }

    public synchronized Collection<TorrentSession> getEngines() {
        // A copy made under the lock, so callers can iterate it while torrents are added or
        // removed.
        return ImmutableList.copyOf(engineList);
    }

    public void setAllFilesWanted(String name, boolean wanted) throws StateManipulationException {
        TorrentSession torrentSession = engines.get(name);
        if (torrentSession != null) {
            torrentSession.setAllFilesWanted(wanted);
            stateStore.updateEntry(name, new Function<TorrentConfig, TorrentConfig>() {
                @Override
                public TorrentConfig apply(TorrentConfig state) {
                    state.setFilesToDownload(torrentSession.getFilesToDownload());
                    return state;
                }
            });
        }
    }

    @Subscribe
    public void downloadPathChanged(FileMove fileMove) {
        // Saves the new download path after a file move; failures are only logged, so the event is
        // never rethrown.
        try {
            stateStore.updateEntry(fileMove.getName(), new Function<TorrentConfig, TorrentConfig>() {
                @Override
                public TorrentConfig apply(TorrentConfig state) {
                    state.setDownloadPath(fileMove.getTarget());
                    return state;
                }
            });
        } catch (StateManipulationException e) {
            logger.error("Error updating configuration", e);
        }
    }

    public synchronized void stop() {
        // Cleared first, so state changes posted while the sessions stop are not written to the
        // store, and run() closes its channel if it has not yet waited on it.
        started.set(false);
        for (TorrentSession torrentSession : engineList) {
            torrentSession.stopAndSave(false);
        }
        // Only the list is cleared; the map is left as it is.
        engineList.clear();
        if (dhtServer != null) {
            dhtServer.stop();
        }
        if (serverChannelFuture != null) {
            // Closing the channel releases run() from its wait, and run() then shuts down the
            // event loop groups in its finally block.
            serverChannelFuture.channel().close();
        }
    }

    public EnumSet<Condition> getFlags() {
        return flags;
    }

    public boolean isRunning () {
        return mainThread.isAlive();
    }

    ChannelHandler getTrafficHandler() {
        return trafficShapingHandler;
    }

    /**
     * Counts only sessions in downloading states against the limit, not every active state.
     */
    public synchronized int countActive() {
        int count = 0;
        for ( TorrentSession session : engineList ) {
            if ( TorrentState.downloadingStates.contains(session.getState()) ) {
                count++;
            }
        }
        return count;
    }

    int getPort() {
        return port;
    }

    @Subscribe
    public synchronized void metadataComplete(final MetadataCompleteEvent l) {
        try {
            // The session is found by info hash, and the file selection it holds once metadata is
            // complete is saved.
            final TorrentSession torrentSession = engines.get(l.getInfoHash());
            if ( torrentSession != null ) {
                stateStore.updateEntry(torrentSession.getName(), new Function<TorrentConfig, TorrentConfig>() {
                    @Override
                    public TorrentConfig apply(TorrentConfig state) {
                        state.setFilesToDownload(torrentSession.getFilesToDownload());
                        return state;
                    }
                });
            }
        } catch (StateManipulationException e) {
            logger.error("Error updating configuration", e);
        }
    }

    @Subscribe
    public synchronized void peerDisconnected (PeerDisconnectedEvent e) {
        // Candidates are the other torrents that are in an active state; the torrent that lost the
        // peer is skipped.
        List<TorrentSession> candidates = new ArrayList<TorrentSession>(engines.size());
        for ( TorrentSession s : engines.values() ) {
            if ( e.getInfoHash().equals(s.getName()) ) {
                continue;
            }
            if ( TorrentState.activeStates.contains(s.getState()) ) {
                candidates.add(s);
            }
        }
        if ( ! candidates.isEmpty() ) {
            // The shuffle followed by the stable sort puts downloading torrents first in random
            // order, with the rest after them; for example, seeding B and downloading C and D give
            // C and D in either order, then B.
            Collections.shuffle(candidates);
            // downloading torrents get the freed peer slot first
            Collections.sort(candidates, new Comparator<TorrentSession>() {
                public int compareByState(TorrentSession s1, TorrentSession s2) {
                    if ( s1.getState() == s2.getState() ) {
                        return 0;
                    }
                    return s1.getState() == TorrentState.DOWNLOADING ? -1 : 1;
                }

                @Override
                public int compare(TorrentSession s1, TorrentSession s2) {
                    return compareByState(s1, s2);
                }
            });
            for ( TorrentSession s : candidates ) {
                // Each candidate announces again and so can look for a peer to fill the freed
                // connection.
                s.reannounce();
            }
        }
    }

    @Override
    public void run() {

        // The UDP port for DHT is chosen from the same range, at random or as the first free one,
        // matching how start() chose the TCP port.
        int udpPort = useDefaultPort ? PortFinder.findRandomUdpPort(basePort, maxPort): PortFinder.findFirstUdpPort(basePort, maxPort);
        // Boolean.getBoolean is true only when the system property is set to "true"; DHT is then
        // skipped and dhtServer stays null.
        if ( ! Boolean.getBoolean("cattorrent.without.dht") ) {
            dhtServer = new DhtEngine(new NodeId(), stateStore, this);
            dhtServer.start(dhtWorkerGroup, udpPort);
            dhtServer.bootstrap();
        }

        try {
            ServerBootstrap b = new ServerBootstrap();
            b.group(bossGroup, torrentWorkerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_BACKLOG, 100)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .childHandler(new IncomingPipelineInitializer(this))
                    .childAttr(AttributeKey.valueOf("torrentEngines"), engines);

            // sync() blocks until the port is bound, and rethrows if the bind fails; the finally
            // block still runs.
            serverChannelFuture = b.bind(port).sync();
            // When stop() has already run, the channel is closed right away; otherwise this thread
            // waits here until stop() closes it.
            if ( this.started.get() ) {
                serverChannelFuture.channel().closeFuture().sync();
            } else {
                serverChannelFuture.channel().close();
            }
        } catch (InterruptedException e) {
            logger.info("Interrupted");
        } finally {
            // All four groups are shut down however the method ends, so the client cannot be
            // started again on these groups.
            bossGroup.shutdownGracefully();
            torrentWorkerGroup.shutdownGracefully();
            dhtWorkerGroup.shutdownGracefully();
            trafficWorkerGroup.shutdownGracefully();
        }

    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("TorrentClient{");
        // Session strings are added one after another, with no separator between them.
        for ( TorrentSession session : engineList ) {
            sb.append(session.toString());
        }
        sb.append('}');
        return sb.toString();
    }

    // Concurrent for the event bus: the method's own lock is enough, and the bus's extra lock made
    // stop() (holding this, posting a change) and a piece-check thread (holding the bus's lock,
    // waiting for this) deadlock.
    @Subscribe
    @AllowConcurrentEvents
    public synchronized void torrentStateChanged(final StateChange e) {
        // Events that arrive before start() finishes or after stop() has begun are ignored
        // entirely.
        if ( started.get() ) {
            try {
                stateStore.updateEntry(e.getName(), new Function<TorrentConfig, TorrentConfig>() {
                    @Override
                    public TorrentConfig apply(TorrentConfig state) {
                        // The stored state follows each change, so a restart resumes each torrent
                        // in its last state.
                        state.setState(e.getTo());
                        return state;
                    }
                });
            } catch (StateManipulationException e1) {
                logger.error("Error updating configuration", e1);
            }
            // a torrent left the active states, so a queued one may take its slot
            if ( TorrentState.downloadingStates.contains(e.getFrom()) && ! TorrentState.downloadingStates.contains(e.getTo()) ) {
                startQueued();
            }
        }
    }


}
