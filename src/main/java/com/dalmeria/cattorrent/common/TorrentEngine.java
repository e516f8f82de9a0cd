/*
 * Ties one torrent's storage and networking together and keeps its lifecycle status. The
 * constructor builds a per-torrent EventBus, hands it to a StorageEngine and a NetworkEngine, then
 * registers this object so its @Subscribe handlers react to piece, I/O error and metadata events.
 * Status lives in an AtomicReference, and the INIT_PIECES value works as a guard: init and recheck
 * set it while storage is busy, and start and stop return false while it holds. Rechecks run on a
 * private single-thread executor, and the status methods build snapshots from both engines.
 */
package com.dalmeria.cattorrent.common;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.common.events.IOErrorEvent;
import com.dalmeria.cattorrent.common.events.MetadataCompleteEvent;
import com.dalmeria.cattorrent.common.events.NewPieceEvent;
import com.dalmeria.cattorrent.common.events.TorrentIsDoneEvent;
import com.dalmeria.cattorrent.common.model.EngineStatus;
import com.dalmeria.cattorrent.common.model.ErrorType;
import com.dalmeria.cattorrent.common.model.PeerStatus;
import com.dalmeria.cattorrent.common.model.TorrentDetailsStatus;
import com.dalmeria.cattorrent.common.model.TorrentFileStatus;
import com.dalmeria.cattorrent.common.model.TorrentStatus;
import com.dalmeria.cattorrent.common.utils.ETACalculator;

import io.netty.channel.EventLoopGroup;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TorrentEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger(TorrentEngine.class);

    /**
     * Used only by recheck; with a single thread, submitted rechecks run one after another and
     * never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Fed one piece length per NewPieceEvent, reset on each successful start, and read by
     * getTorrentStatus to estimate time left.
     */
    private final ETACalculator etaCalculator = new ETACalculator();

    /**
     * Read without locking by event handlers, the worker group thread and the recheck thread,
     * while start and stop change it under the object lock.
     */
    private final AtomicReference<EngineStatus> status = new AtomicReference<>(EngineStatus.NONE);

    private final Torrent torrent;

    private final EventLoopGroup workerGroup;

    /**
     * Null until the first recheck; read and replaced only inside the synchronized recheck.
     */
    @Nullable
    private Future<?> recheckFuture;

    private final EventBus eventBus;

    private final StorageEngine storageEngine;

    private final NetworkEngine networkEngine;

    //if error occurred this property explain about it
    private ErrorType errorType;

    /**
     * The given status lets a caller restore a saved state. Both engines share the bus, so
     * anything they post reaches this object's handlers and any listener added through subscribe.
     */
    public TorrentEngine(File workingDir, String downloadPath, Torrent torrent, BitSet filesToDownload, InetSocketAddress address,
                         EventLoopGroup workerGroup, EngineStatus status, boolean isSequentialDownload) {
        this.torrent = torrent;
        this.workerGroup = workerGroup;
        this.eventBus = new EventBus(torrent.getInfoHashString());

        storageEngine = new StorageEngine(workingDir, downloadPath, torrent, filesToDownload, eventBus, isSequentialDownload);
        networkEngine = new NetworkEngine(torrent, address, workerGroup, storageEngine, eventBus);
        this.status.set(status);
        eventBus.register(this);
    }

    public TorrentEngine(File workingDir, String downloadPath, Torrent torrent, BitSet filesToDownload, InetSocketAddress address,
                         EventLoopGroup workerGroup, boolean isSequentialDownload) {
        this(workingDir, downloadPath, torrent, filesToDownload, address, workerGroup, EngineStatus.NONE, isSequentialDownload);
    }

    public void init(BitSet isCompleteList, boolean start) throws UnsupportedEncodingException {
        init(isCompleteList, start, false);
    }

    /**
     * Sets INIT_PIECES while storage loads the completion bitmap, so a concurrent start or stop
     * returns false, then restores the earlier status. With start true and suspended true, status
     * becomes SUSPENDED and the network is not started. With start false the restored status
     * stays, even if it is DOWNLOADING.
     */
    public void init(BitSet isCompleteList, boolean start, boolean suspended) throws UnsupportedEncodingException {
        EngineStatus realStatus = this.status.getAndSet(EngineStatus.INIT_PIECES);
        storageEngine.init(isCompleteList);
        this.status.set(realStatus);
        if (start) {
            if (suspended) {
                this.status.set(EngineStatus.SUSPENDED);
            } else {
                this.start();
            }
        }
    }

    /**
     * Returns false only while status is INIT_PIECES. Storage starts first so isTorrentDone sees
     * its data. Status reads STARTING while the network starts, then a complete torrent goes to
     * SEEDING even if its metadata is partial. Otherwise partial metadata gives
     * DOWNLOADING_METADATA, and anything else DOWNLOADING.
     */
    public synchronized boolean start() {
        boolean success;

        if (status.get() != EngineStatus.INIT_PIECES) {
            storageEngine.start();
            boolean done = isTorrentDone();
            boolean downloadingMetadata = torrent.isPartial();
            status.set(EngineStatus.STARTING);
            networkEngine.start();
            if (done) {
                status.set(EngineStatus.SEEDING);
            } else if (downloadingMetadata) {
                status.set(EngineStatus.DOWNLOADING_METADATA);
            } else {
                status.set(EngineStatus.DOWNLOADING);
            }
            etaCalculator.reset();
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    private BitSet getBitField() {
        return storageEngine.getBitField();
    }

    private boolean isTorrentDone() {
        return storageEngine.isTorrentDone();
    }

    public String getPiecesStatus() {
        return storageEngine.getPiecesStatus();
    }

    public boolean isActive() {
        return networkEngine.getActivePeers() > 0;
    }

    public byte[] getInfoHash() {
        return torrent.getInfoHash();
    }

    public String getDownloadPath() {
        return storageEngine.getDownloadPath();
    }

    public EngineStatus getStatus() {
        return status.get();
    }

    public Torrent getTorrent() {
        return torrent;
    }

    public boolean stop() {
        return stop(EngineStatus.STOPPED);
    }

    /**
     * Status is set before the network stops, so readers see the new status at once. Only
     * networking stops; storage keeps running until stopStorage. Returns false during init or a
     * recheck, and then the status is not changed.
     */
    private synchronized boolean stop(EngineStatus newStatus) {
        boolean success;

        if (status.get() != EngineStatus.INIT_PIECES) {
            status.set(newStatus);
            networkEngine.stop();
            success = true;
        } else {
            success = false;
        }

        return success;
    }

    public boolean suspend() {
        return stop(EngineStatus.SUSPENDED);
    }

    public void deleteAllFiles() throws IOException {
        storageEngine.deleteAllFiles();
    }

    public NetworkEngine getNetworkEngine() {
        return networkEngine;
    }

    /**
     * Each new piece counts a full piece length toward the ETA rate. Only a DOWNLOADING torrent
     * moves to SEEDING, and since status is SEEDING afterwards, TorrentIsDoneEvent is posted once
     * per completion.
     */
    @Subscribe
    public void newPieceEvent(NewPieceEvent event) {
        etaCalculator.tick(torrent.getPieceLength());

        if (storageEngine.isTorrentDone() && status.get() == EngineStatus.DOWNLOADING) {
            status.set(EngineStatus.SEEDING);
            eventBus.post(new TorrentIsDoneEvent(event.getInfoHashString()));
        }
    }

    @Subscribe
    public void ioErrorEvent(IOErrorEvent event) {
        // The stop runs on a worker group thread, not the thread that posted the event. errorType
        // is set before the status changes. If status is INIT_PIECES, stop does nothing, so
        // errorType is filled but status is not ERROR.
        workerGroup.submit(new Runnable() {
            @Override
            public void run() {
                errorType = event.getErrorType();
                stop(EngineStatus.ERROR);
            }
        });
    }

    @Subscribe
    public void metadataComplete(MetadataCompleteEvent event) {
        // Sets DOWNLOADING whatever the current status is.
        status.set(EngineStatus.DOWNLOADING);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Status: ").append(status).append(" ");

        // Peer, piece, size and speed details are added only while DOWNLOADING or SEEDING; other
        // statuses print the status alone.
        if (status.get() == EngineStatus.DOWNLOADING
                || status.get() == EngineStatus.SEEDING) {
            sb.append("Pending/Connected peers/SpareLimit: ").append(networkEngine.getPendingPeersCount()).append("/").append(networkEngine.getConnectedPeers())
                    .append("/").append(networkEngine.getConnectionsCount()).append(" ");
            sb.append("Pieces(Downloaded/Total(InProgress)): ").append(getBitField().cardinality())
                    .append('/').append(storageEngine.pieces.size())
                    .append("(").append(storageEngine.getInProgressSize()).append(")").append(" ");
            // Downloaded KiB is counted as whole pieces: 10 pieces of 262144 bytes give 2621440 /
            // 1024 = 2560. The long cast comes before the multiply so large counts cannot overflow
            // int.
            sb.append("Size(Downloaded/Total): ").append(((long) getBitField().cardinality() * torrent.getPieceLength()) / 1024).append('/').append(torrent.getSize() / 1024).append(" ");
            // The int product is cast to double before dividing, so 37 of 200 pieces gives 3700 /
            // 200 = 18.5 rather than 18.
            sb.append("(").append((double) (getBitField().cardinality() * 100) / storageEngine.pieces.size()).append("%)").append(" ");
            // Throughput from the traffic counter is divided by 1000 for display.
            sb.append("Speed(Downloaded/Uploaded): ").append(networkEngine.getCounter().trafficCounter().lastReadThroughput() / 1000).append('/').append(networkEngine.getCounter().trafficCounter().lastWriteThroughput() / 1000).append(" ");
        }

        return String.valueOf(sb);
    }

    public TorrentStatus getTorrentStatus() {
        // While metadata downloads, downloaded is reported as 0 and size as 100, so the ETA is
        // computed for 100 remaining.
        long downloaded = (status.get() == EngineStatus.DOWNLOADING_METADATA ? 0 : storageEngine.getDownloaded());
        long size = (status.get() == EngineStatus.DOWNLOADING_METADATA ? 100 : storageEngine.getDownloadSize());
        // Read once so that peers (pending plus connected) and activePeers come from the same
        // value.
        int connectedPeers = networkEngine.getConnectedPeers();
        return new TorrentStatus.TorrentStatusBuilder()
                .setInfoHash(torrent.getInfoHashString())
                .setStatus(status.get())
                .setName(torrent.getName())
                .setDownloadPath(storageEngine.getDownloadPath())
                .setDownloaded(downloaded)
                .setSize(size)
                .setEta(etaCalculator.calcETA(size - downloaded))
                .setDownloadSpeed(networkEngine.getDownloadSpeed())
                .setUploadSpeed(networkEngine.getUploadSpeed())
                .setPeers(networkEngine.getPendingPeersCount() + connectedPeers)
                .setActivePeers(connectedPeers)
                .setSequential(storageEngine.isSequential())
                .setErrorType(errorType)
                .build();
    }

    public TorrentDetailsStatus getTorrentFilesStatus() {
        List<PeerStatus> peerStatuses = networkEngine.getPeerStatuses();
        List<TorrentFileStatus> fileStatuses = storageEngine.getTorrentFilesStatuses();
        return new TorrentDetailsStatus(torrent.getInfoHashString(),
                storageEngine.getDownloadPath(),
                torrent.isSingleFile(),
                torrent.getName(),
                fileStatuses,
                peerStatuses);
    }

    public void changeDownloadPath(File newPath) {
        storageEngine.changeDownloadPath(newPath);
    }

    /**
     * Submits a recheck only if none was ever submitted or the last one is done; otherwise the
     * call is silently ignored. The task sets INIT_PIECES first so start and stop refuse during
     * the check, then stops the network before storage rechecks pieces.
     */
    public synchronized void recheck() {
        if (recheckFuture == null || recheckFuture.isDone()) {
            Runnable recheckRunnable = new Runnable() {
                @Override
                public void run() {
                    EngineStatus savedStatus = status.getAndSet(EngineStatus.INIT_PIECES);
                    networkEngine.stop();
                    storageEngine.recheck();
                    // A torrent that was in an active status gets its network restarted and comes
                    // back seeding when complete, else in its saved status; any other torrent only
                    // gets its saved status back.
                    if (EngineStatus.ACTIVE_STATUSES.contains(savedStatus)) {
                        networkEngine.start();
                        // For example, a torrent saved as DOWNLOADING whose recheck finds every
                        // wanted piece ends up SEEDING.
                        status.set(storageEngine.isTorrentDone() ? EngineStatus.SEEDING : savedStatus);
                    } else
                        status.set(savedStatus);
                }
            };

            recheckFuture = executor.submit(recheckRunnable);
        }
    }

    /**
     * Turning a file on can make a seeding torrent incomplete. Storage is updated first so
     * isTorrentDone sees the new selection, then peers are restarted, known peers reused, and
     * status goes back to DOWNLOADING.
     */
    public void setFilesToDownload(int fileIndex, boolean isDownloading) {
        storageEngine.setFilesToDownload(fileIndex, isDownloading);
        if (status.get() == EngineStatus.SEEDING && !storageEngine.isTorrentDone()) {
            networkEngine.kickStartAllPeers();
            networkEngine.reuseKnownPeers();
            status.set(EngineStatus.DOWNLOADING);
        }
    }

    /**
     * Same as the single-file case. Only SEEDING to DOWNLOADING is handled here; deselecting files
     * never moves a DOWNLOADING torrent to SEEDING in this method.
     */
    public void setAllFilesToDownload(boolean isDownloading) {
        storageEngine.setAllFilesToDownload(isDownloading);
        if (status.get() == EngineStatus.SEEDING && !storageEngine.isTorrentDone()) {
            networkEngine.kickStartAllPeers();
            networkEngine.reuseKnownPeers();
            status.set(EngineStatus.DOWNLOADING);
        }
    }

    public void setDownloadStrategy(boolean isSequentialDownload) {
        storageEngine.setDownloadStrategy(isSequentialDownload);
    }

    public BitSet getFilesToDownload() {
        return storageEngine.getFilesToDownload();
    }

    public String getFilesToDownloadBinaryString() {
        return storageEngine.getFilesToDownloadBinaryString();
    }

    /**
     * Listeners join this torrent's own bus, so they get events posted by both engines and the
     * TorrentIsDoneEvent from newPieceEvent.
     */
    public void subscribe(Object listener) {
        this.eventBus.register(listener);
    }

    public void unsubscribe(Object listener) {
        this.eventBus.unregister(listener);
    }

    public void appendPeers(Collection<SocketAddress> peers) {
        networkEngine.appendPeers(peers);
    }

    /**
     * Separate from stop and suspend, which only stop networking.
     */
    public void stopStorage() {
        storageEngine.stop();
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public EventBus getEventBus() {
        return eventBus;
    }

    public void kickPeerConnection() {
        networkEngine.kickPeerConnection();
    }
}
