/*
 * Keeps the set of torrent engines, keyed by info-hash string, and stores each torrent in the
 * working directory as a .torrent file, a .stat properties file and a .pieces bitmap so that they
 * can be restored on the next start. start() creates the Netty event loop groups, rebuilds engines
 * from disk through loadState and then runs run() on its own thread, which creates the DHT engine
 * and blocks on a listening server socket until stop() closes it. Per-torrent operations look up
 * the engine, change it and then rewrite one key of its .stat file through updateProperties.
 * addTorrent throws unless start() has run first. The client subscribes to every engine's events
 * and reacts to peer disconnections.
 */
package com.dalmeria.cattorrent.client;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.google.common.io.ByteStreams;
import com.dalmeria.cattorrent.common.Torrent;
import com.dalmeria.cattorrent.common.TorrentEngine;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.events.PeerDisconnectedEvent;
import com.dalmeria.cattorrent.common.model.EngineStatus;
import com.dalmeria.cattorrent.common.model.SuspendCause;
import com.dalmeria.cattorrent.common.model.TorrentStatus;
import com.dalmeria.cattorrent.common.utils.StringUtils;
import com.dalmeria.cattorrent.dht.engine.DhtEngine;
import com.dalmeria.cattorrent.dht.model.Key;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.UnpooledByteBufAllocator;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main cattorrent class. Manages torrents list, loading/saving them.
 */
public class TorrentClient implements Runnable {
    /**
     * Keys of the per-torrent .stat properties file: the path key holds the download directory,
     * and downloadFiles holds one '0' or '1' character per file in the torrent.
     */
    public static final String PROPERTY_PATH = "path";
    public static final String PROPERTY_PIECES = "pieces";
    public static final String PROPERTY_FILES = "downloadFiles";
    private static final String PROPERTY_STATE = "state";
    private static final String PROPERTY_SEQUENTIAL_DOWNLOAD = "sequentialDownload";
    private static final Logger LOGGER = LoggerFactory.getLogger(TorrentClient.class);
    /**
     * Keyed by info-hash string. This same map instance is set as the "torrentEngines" attribute
     * on every accepted channel, so inbound connections also see engines added after the server
     * was bound.
     */
    private final Map<String, TorrentEngine> torrentEngines = Maps.newHashMap();
    private final InetSocketAddress localSocketAddress;
    private File workingDir;
    private boolean isRunning;
    /**
     * A non-empty set means the client is suspended: engines created or loaded while it is
     * non-empty are initialised as suspended.
     */
    private EnumSet<SuspendCause> suspendedBy = EnumSet.noneOf(SuspendCause.class);
    private Thread thread;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ChannelFuture channelFuture;
    /**
     * Written by run() on the client thread and read by addTorrent on callers' threads. It stays
     * null until run() has started.
     */
    private volatile DhtEngine dhtEngine;

    public TorrentClient(File workingDir, InetSocketAddress localSocketAddress) {
        this.workingDir = workingDir;
        this.localSocketAddress = localSocketAddress;
    }

    @Override
    public void run() {
        // The DHT engine is created on the client thread and shares workerGroup, so it exists only
        // once start() has launched that thread.
        dhtEngine = new DhtEngine(new Key(), this);
        dhtEngine.init(workerGroup);
        dhtEngine.bootstrap();

        try {
            // The boss group accepts connections and the worker group serves them. Each accepted
            // child channel is set up by InboundChannelInitializer and carries the shared engine
            // map.
            ServerBootstrap b = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .option(ChannelOption.ALLOCATOR, UnpooledByteBufAllocator.DEFAULT)
                    .option(ChannelOption.SO_BACKLOG, 100)
                    .handler(new LoggingHandler(LogLevel.INFO))
                    .childHandler(new InboundChannelInitializer(this))
                    .childAttr(AttributeKey.valueOf("torrentEngines"), torrentEngines);

            // bind(...).sync() waits until the port is bound. The following closeFuture().sync()
            // parks this thread until stop() closes the channel, and then the finally block shuts
            // down both event loop groups.
            channelFuture = b.bind(localSocketAddress.getPort()).sync();
            channelFuture.channel().closeFuture().sync();
        } catch (InterruptedException e) {
            LOGGER.info("Interrupted");
        } finally {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    /**
     * Reads the torrent from the given path and passes a null file selection to the four-argument
     * overload.
     */
    public TorrentEngine addTorrent(final String torrentFilePath,
                              final String downloadPath, final boolean isSequentialDownload) throws IOException, InvalidBEncodingException {
        final Torrent torrent = Torrent.load(torrentFilePath);
        return addTorrent(torrent, downloadPath, null, isSequentialDownload);
    }

    public synchronized TorrentEngine addTorrent(Torrent torrent,
                                    final String downloadPath,
                                    final BitSet filesToDownload, final boolean isSequentialDownload) throws IOException, InvalidBEncodingException {
        // isRunning becomes true only at the end of start(), after the client thread has been
        // launched.
        if (!isRunning) {
            throw new IllegalStateException("Client should be started before adding torrents");
        }
        String infoHash = torrent.getInfoHashString();
        TorrentEngine torrentEngine;
        // A torrent whose info hash is already present is not touched, and null is returned.
        if (!torrentEngines.containsKey(infoHash)) {
            // Leftover .pieces and .relocations files for this hash are removed so that the new
            // engine, initialised with an empty BitSet, does not meet stale piece state.
            new File(workingDir, infoHash + ".pieces").delete();
            new File(workingDir, infoHash + ".relocations").delete();
            torrentEngine = new TorrentEngine(workingDir, downloadPath, torrent,
                    filesToDownload, localSocketAddress, workerGroup, isSequentialDownload);
            torrentEngines.put(infoHash, torrentEngine);
            torrentEngine.subscribe(this);
            torrentEngine.init(new BitSet(), true, !suspendedBy.isEmpty());

            // Writing the .torrent and .stat files lets loadState recreate this engine on the next
            // start. The nested try blocks close both streams even if saving fails.
            try (FileOutputStream torrentOutputStream = new FileOutputStream(new File(workingDir, infoHash + ".torrent"))) {
                try (FileOutputStream statOutputStream = new FileOutputStream(new File(workingDir, infoHash + ".stat"))) {
                    torrent.save(torrentOutputStream);

                    Properties properties = new Properties();
                    properties.setProperty(PROPERTY_PATH, torrentEngine.getDownloadPath());
                    properties.setProperty(PROPERTY_STATE, torrentEngine.getStatus().name());
                    // downloadFiles is written only when the torrent has a file list. When the key
                    // is absent, loadState passes a null selection.
                    if (torrent.getFiles() != null) {
                        properties.setProperty(PROPERTY_FILES, torrentEngine.getFilesToDownloadBinaryString());
                    }

                    properties.setProperty(PROPERTY_SEQUENTIAL_DOWNLOAD, String.valueOf(isSequentialDownload));
                    properties.store(statOutputStream, "");
                }
            }

            // run() creates the DHT engine, so a torrent added before it has started has none.
            if (dhtEngine != null) {
                dhtEngine.getPeersForTorrent(torrentEngine);
            }
        } else {
            torrentEngine = null;
        }

        return torrentEngine;
    }

    /**
     * Iterates over the snapshot from getAllEngines, so the lock is not held while each status is
     * built.
     */
    public List<TorrentStatus> getAllStatuses() {
        final ImmutableList.Builder<TorrentStatus> statuses = new ImmutableList.Builder<>();
        for (TorrentEngine torrentEngine : getAllEngines()) {
            statuses.add(torrentEngine.getTorrentStatus());
        }
        return statuses.build();
    }

    /**
     * Remove torrent from download list.
     *
     * @param infohash    torrent infohash
     * @param removeData if true files will be deleted from filesystem
     */
    public void removeTorrent(String infohash, boolean removeData) throws IOException {
        // The entry is removed from the map first, so lookups stop finding the engine before it is
        // stopped and its storage closed. The map is changed under the lock its readers hold.
        TorrentEngine torrentEngine;
        synchronized (this) {
            torrentEngine = torrentEngines.remove(infohash);
        }
        if (torrentEngine != null) {
            torrentEngine.stop();
            torrentEngine.stopStorage();
            if (removeData) {
                torrentEngine.deleteAllFiles();
            }
            torrentEngine.unsubscribe(this);
        }

        // The state files are deleted even when no engine was registered for the hash, so files
        // left on disk for an unknown hash are also cleared.
        new File(workingDir, infohash + ".torrent").delete();
        new File(workingDir, infohash + ".pieces").delete();
        new File(workingDir, infohash + ".relocations").delete();
        new File(workingDir, infohash + ".stat").delete();
    }

    /**
     * Returns the engine's stop() result, or false for an unknown hash. The resulting status is
     * written to .stat either way.
     */
    public boolean pauseTorrent(final String infoHash) {
        boolean isPaused;
        TorrentEngine torrentEngine = torrentEngines.get(infoHash);
        if (torrentEngine != null) {
            isPaused = torrentEngine.stop();
            updateProperties(infoHash, PROPERTY_STATE, torrentEngine.getStatus().name());
        } else {
            isPaused = false;
        }
        return isPaused;
    }

    /**
     * Suspends a single engine and records its new status. An unknown hash yields false.
     */
    public boolean suspendTorrent(final String infoHash) {
        boolean isSuspended;
        TorrentEngine torrentEngine = torrentEngines.get(infoHash);
        if (torrentEngine != null) {
            isSuspended = torrentEngine.suspend();
            updateProperties(infoHash, PROPERTY_STATE, torrentEngine.getStatus().name());
        } else {
            isSuspended = false;
        }
        return isSuspended;
    }

    /**
     * Switches between sequential and non-sequential piece selection and persists the choice,
     * which loadState reads back, defaulting to true.
     */
    public void changeDownloadStrategy(final String infoHash, final boolean isSequential) {
        TorrentEngine torrentEngine = torrentEngines.get(infoHash);
        if (torrentEngine != null) {
            torrentEngine.setDownloadStrategy(isSequential);
            updateProperties(infoHash, PROPERTY_SEQUENTIAL_DOWNLOAD, String.valueOf(isSequential));
        }
    }

    /**
     * Stores the given set as the new causes and suspends only engines whose status is in
     * ACTIVE_STATUSES. Engines in other states keep their status.
     */
    public void suspend(EnumSet<SuspendCause> suspendedBy) {
        this.suspendedBy = suspendedBy;
        for (TorrentEngine torrentEngine : getAllEngines()) {
            if (EngineStatus.ACTIVE_STATUSES.contains(torrentEngine.getStatus())) {
                torrentEngine.suspend();
                updateProperties(torrentEngine.getTorrent().getInfoHashString(), PROPERTY_STATE, torrentEngine.getStatus().name());
            }
        }
    }


    /**
     * Restarts every engine now in SUSPENDED state, including any suspended individually through
     * suspendTorrent, and then clears the causes.
     */
    public void unsuspend() {
        for (TorrentEngine torrentEngine : getAllEngines()) {
            if (torrentEngine.getStatus() == EngineStatus.SUSPENDED) {
                torrentEngine.start();
                updateProperties(torrentEngine.getTorrent().getInfoHashString(), PROPERTY_STATE, torrentEngine.getStatus().name());
            }
        }
        suspendedBy = EnumSet.noneOf(SuspendCause.class);
    }

    public boolean isSuspended() {
        return !suspendedBy.isEmpty();
    }

    /**
     * Starts the engine, persists its resulting status, and returns the engine's start() result,
     * or false for an unknown hash.
     */
    public boolean resumeTorrent(final String infoHash) {
        boolean isResumed;
        TorrentEngine torrentEngine = torrentEngines.get(infoHash);
        if (torrentEngine != null) {
            isResumed = torrentEngine.start();
            updateProperties(infoHash, PROPERTY_STATE, torrentEngine.getStatus().name());
        } else {
            isResumed = false;
        }
        return isResumed;
    }

    /**
     * fileIndex selects a file in the torrent's file list. The whole selection string is
     * rewritten, not just the one changed character.
     */
    public void setFilesToDownload(final String infoHash, int fileIndex, boolean isNeedToDownload) {
        TorrentEngine torrentEngine = torrentEngines.get(infoHash);
        if (torrentEngine != null) {
            torrentEngine.setFilesToDownload(fileIndex, isNeedToDownload);
            updateProperties(infoHash, PROPERTY_FILES, torrentEngine.getFilesToDownloadBinaryString());
        }
    }

    public void setAllFilesToDownload(final String infoHash, boolean isNeedToDownload) {
        TorrentEngine torrentEngine = torrentEngines.get(infoHash);
        if (torrentEngine != null) {
            torrentEngine.setAllFilesToDownload(isNeedToDownload);
            updateProperties(infoHash, PROPERTY_FILES, torrentEngine.getFilesToDownloadBinaryString());
        }
    }

    @Nullable
    public synchronized TorrentEngine getEngine(String infoHash) {
        return torrentEngines.get(infoHash);
    }

    /**
     * Copies the values under the lock into an immutable list, so callers can iterate while other
     * threads add or remove torrents.
     */
    public synchronized Collection<TorrentEngine> getAllEngines() {
        return new ImmutableList.Builder<TorrentEngine>().addAll(torrentEngines.values()).build();
    }

    /**
     * Must be called before addTorrent. A thread count of 0 makes Netty pick its default size, and
     * the factory's second argument sets the thread priority to 1.
     */
    public void start(EnumSet<SuspendCause> suspendedBy) {
        bossGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("bossGroup", 1));
        workerGroup = new NioEventLoopGroup(0, new DefaultThreadFactory("workerGroup", 1));
        this.suspendedBy = suspendedBy;

        // Restored engines start suspended when any cause is given. They are put into the map and
        // subscribed before the client thread starts.
        Collection<TorrentEngine> localTorrentEngines = loadState(suspendedBy != null && !suspendedBy.isEmpty(), localSocketAddress, workerGroup);
        for (TorrentEngine torrentEngine : localTorrentEngines) {
            String infoHash = torrentEngine.getTorrent().getInfoHashString();
            torrentEngines.put(infoHash, torrentEngine);
            torrentEngine.subscribe(this);
        }

        // The thread executes run(). isRunning is set only after this, so addTorrent calls made
        // earlier throw IllegalStateException.
        thread = new Thread(this);
        thread.start();

        isRunning = true;
    }

    /**
     * isRunning is cleared first so that new addTorrent calls are rejected. Closing the server
     * channel releases run()'s closeFuture wait, which then shuts down the event loop groups.
     */
    public void stop() {
        isRunning = false;
        for (TorrentEngine torrentEngine : getAllEngines()) {
            torrentEngine.stop();
        }
        dhtEngine.stop();
        channelFuture.channel().close();
    }

    public EnumSet<SuspendCause> getSuspendedCauses() {
        return suspendedBy;
    }

    /**
     * Replaces the causes without suspending or restarting any engine.
     */
    public void updateCause(EnumSet<SuspendCause> suspendedBy) {
        this.suspendedBy = suspendedBy;
    }

    @Override
    public synchronized String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TorrentClient{");
        for (TorrentEngine torrentEngine : torrentEngines.values()) {
            sb.append(torrentEngine.toString());
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * Reports whether the client thread, which is blocked serving the listening socket, is still
     * running.
     */
    public boolean isAlive() {
        return thread.isAlive();
    }

    /**
     * Read-modify-write of the whole .stat file: loading first keeps every other key, and the
     * output stream, which truncates the file, is opened only after the load has finished. A
     * missing .stat file ends in a logged error, and nothing is written.
     */
    public void updateProperties(final String infoHash, final String key, final String value) {
        try {
            Properties properties = new Properties();
            try (FileInputStream statInputStream =
                         new FileInputStream(new File(workingDir, infoHash + ".stat"))) {
                properties.load(statInputStream);
            }
            try (FileOutputStream statOutputStream =
                         new FileOutputStream(new File(workingDir, infoHash + ".stat"))) {
                properties.setProperty(key, value);
                properties.store(statOutputStream, "");
            }
        } catch (IOException e) {
            LOGGER.error("Couldn't update torrent state files");
        }
    }


    /**
     * Builds one engine for each .torrent file in the working directory. A failure on one torrent
     * is logged and that torrent is skipped while the rest load. An unreadable directory listing
     * yields an empty list.
     */
    public Collection<TorrentEngine> loadState(boolean suspended, InetSocketAddress address, EventLoopGroup workerGroup) {
        List<TorrentEngine> engines = new ArrayList<>();
        File[] directoryListing = workingDir.listFiles();
        if (directoryListing != null) {
            for (File child : directoryListing) {
                if (child.isFile() && child.getName().endsWith(".torrent")) {
                    FileInputStream torrentInput = null, statInput = null;
                    try {
                        torrentInput = new FileInputStream(child);
                        // The whole file is read into memory. The bytes passed with it come from
                        // the file name without its suffix, matching how addTorrent names the file
                        // after getInfoHashString.
                        ByteBuffer buff = ByteBuffer.wrap(ByteStreams.toByteArray(torrentInput));
                        byte[] bytes = StringUtils.hexStringToByteArray(
                                child.getName().substring(0, child.getName().length() - ".torrent".length()));
                        final Torrent torrent = new Torrent(buff, bytes);
                        // The .stat path is the .torrent path with its suffix swapped. If that
                        // file is missing, the resulting FileNotFoundException skips the torrent.
                        statInput = new FileInputStream(
                                child.getAbsolutePath().substring(0, child.getAbsolutePath().length() - ".torrent".length())
                                        + ".stat");
                        Properties properties = new Properties();
                        properties.load(statInput);

                        // A missing state key defaults to NONE.
                        EngineStatus savedStatus = EngineStatus.valueOf(
                                properties.getProperty(PROPERTY_STATE, EngineStatus.NONE.name()));
                        String files = properties.getProperty(PROPERTY_FILES);
                        BitSet filesToDownload = null;
                        // For example, "1011" selects files 0, 2 and 3 and leaves file 1
                        // unselected.
                        if (files != null) {
                            filesToDownload = new BitSet(files.length());
                            for (int i = 0; i < files.length(); i++) {
                                filesToDownload.set(i, files.charAt(i) == '1');
                            }
                        }
                        final boolean isSequentialDownload = Boolean.parseBoolean(properties.getProperty(PROPERTY_SEQUENTIAL_DOWNLOAD, "true"));
                        // Rounds up so that a final partial piece is counted, e.g. 10,000,000
                        // bytes in 262,144-byte pieces gives 38.15, so 39 pieces.
                        int pieceCount = (int) Math.ceil((double) torrent.getSize() / torrent.getPieceLength());
                        BitSet savedPiecesStatus = new BitSet(pieceCount);
                        // One bit per piece, most significant bit first
                        try (RandomAccessFile randomAccessFile = new RandomAccessFile(
                                new File(workingDir, torrent.getInfoHashString() + ".pieces"), "rw")) {
                            for (int i = 0; i < pieceCount; i++) {
                                randomAccessFile.seek(i / 8);
                                int b = randomAccessFile.read();
                                if (b == -1) {
                                    b = 0;
                                }
                                int remainder = i % 8;
                                // Subtraction binds tighter than shift, so the mask is 1 << (7 -
                                // remainder). For piece 10, byte 1 is read, the remainder is 2 and
                                // the mask is 0x20.
                                if (((1 << 7 - remainder) & b) > 0) {
                                    savedPiecesStatus.set(i);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            LOGGER.info("Pieces file not found for saved torrent", e);
                        }

                        TorrentEngine torrentEngine = new TorrentEngine(workingDir, properties.getProperty(PROPERTY_PATH),
                                torrent, filesToDownload, address, workerGroup, savedStatus, isSequentialDownload);
                        // The second argument is false only when the saved status was STOPPED. The
                        // third argument passes on the client-wide suspension.
                        torrentEngine.init(savedPiecesStatus, savedStatus != EngineStatus.STOPPED, suspended);
                        engines.add(torrentEngine);
                    } catch (InvalidBEncodingException | IOException e) {
                        LOGGER.error("ERROR!!!", e);
                    } finally {
                        if (torrentInput != null) {
                            try {
                                torrentInput.close();
                            } catch (IOException e) {
                                LOGGER.error("ERROR!!!", e);
                            }
                        }
                        if (statInput != null) {
                            try {
                                statInput.close();
                            } catch (IOException e) {
                                LOGGER.error("ERROR!!!", e);
                            }
                        }
                    }
                }
            }
        }
        return engines;
    }

    /**
     * Gathers every engine except the one for the disconnected peer's info hash. It then calls
     * kickPeerConnection, in shuffled order, on each engine that is downloading data or metadata.
     * The whole pass runs under the client lock, so the map cannot change during it.
     */
    @Subscribe
    public void peerDisconnected(PeerDisconnectedEvent event) {
        synchronized (this) {
            List<TorrentEngine> engines = new ArrayList<>(torrentEngines.size());
            synchronized (this) {
                for (Map.Entry<String, TorrentEngine> entry : torrentEngines.entrySet()) {
                    if (!event.getInfoHash().equals(entry.getKey())) {
                        engines.add(entry.getValue());
                    }
                }
            }
            if (!engines.isEmpty()) {
                Collections.shuffle(engines);
                for (TorrentEngine engine : engines) {
                    if (engine.getStatus() == EngineStatus.DOWNLOADING ||
                            engine.getStatus() == EngineStatus.DOWNLOADING_METADATA) {
                        engine.kickPeerConnection();
                    }
                }
            }
        }
    }
}
