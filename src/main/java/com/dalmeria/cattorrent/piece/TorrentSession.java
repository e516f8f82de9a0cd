/*
 * Drives the lifecycle of one torrent by moving the status held in TorrentStatistics between
 * states, starting and stopping the PeerManager, delegating piece work to PieceManager and posting
 * a StateChange on the torrent's EventBus for most transitions. INIT_PIECES works as a lock:
 * loadPieces() and StartTask set it while pieces are initialised or reset, and start() and
 * changeState() refuse to act while it is present. The @Subscribe methods react to I/O errors,
 * finished metadata and new pieces; piece arrivals feed a RateMeter that yields the ETA and turn
 * DOWNLOADING into SEEDING once the piece manager reports completion. scheduleStart() runs
 * StartTask through the piece manager's task queue, allowing at most one pending start at a time.
 */
package com.dalmeria.cattorrent.piece;

import com.google.common.collect.ImmutableList;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.events.IOErrorEvent;
import com.dalmeria.cattorrent.events.MetadataCompleteEvent;
import com.dalmeria.cattorrent.events.StateChange;
import com.dalmeria.cattorrent.events.NewPieceEvent;
import com.dalmeria.cattorrent.events.TorrentIsDoneEvent;
import com.dalmeria.cattorrent.model.PeerInfo;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.io.RateMeter;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.priority.Prioritized;
import com.dalmeria.cattorrent.stats.TorrentStatistics;

import io.netty.channel.EventLoopGroup;

import java.net.SocketAddress;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

public class TorrentSession {

    /**
     * Bytes of arriving pieces; start() resets it, and newPieceEvent reads it to estimate the ETA.
     */
    private final RateMeter pieceRate = new RateMeter();
    private final Torrent torrentInfo;
    private final TorrentStatistics status;
    private final EventLoopGroup eventLoop;
    private final PieceManager pieceManager;
    private final PeerManager peerManager;
    private final EventBus eventBus;
    private Future<?> startFuture;

    public TorrentSession(Torrent torrentInfo, TorrentStatistics status, EventLoopGroup eventLoop, PieceManager pieceManager, PeerManager peerManager, EventBus eventBus) {
        this.torrentInfo = torrentInfo;
        this.status = status;
        this.eventLoop = eventLoop;
        this.pieceManager = pieceManager;
        this.peerManager = peerManager;
        this.eventBus = eventBus;
    }

    /**
     * Returns false and changes nothing while INIT_PIECES is held. Otherwise peers are stopped
     * whatever the target state (STOPPED, SUSPENDED, QUEUED, ERROR or MOVING), and the event
     * carries both the new and the replaced state.
     */
    private synchronized boolean changeState(TorrentState newState) {
        final TorrentState oldState = status.getStatus();
        if (oldState != TorrentState.INIT_PIECES) {
            status.swapStatus(newState);
            peerManager.stop();
            eventBus.post(new StateChange(getName(), newState, oldState));
            return true;
        }
        return false;
    }

    /**
     * Holds INIT_PIECES for the duration of initialize() so that start() and changeState() back
     * off, then puts the earlier state back, also when initialize() throws.
     */
    public void loadPieces() throws StateManipulationException {
        final TorrentState prev = status.replaceStatus(TorrentState.INIT_PIECES);
        try {
            pieceManager.initialize();
        } finally {
            status.swapStatus(prev);
        }
    }

    public void setFileWanted(int fileIndex, boolean wanted) {
        setFileIndicesWanted(ImmutableList.of(fileIndex), wanted);
    }

    /**
     * An active or failed torrent goes to MOVING through changeState, which stops peers and posts
     * an event. Any other state is set to MOVING directly, with no event.
     */
    public synchronized void moveData(HierarchicalUri destination) {
        final TorrentState oldState = status.getStatus();
        if (TorrentState.activeStates.contains(oldState) || TorrentState.ERROR.equals(oldState)) {
            changeState(TorrentState.MOVING);
        } else {
            status.swapStatus(TorrentState.MOVING);
        }
        // The callback uses the state captured before the move: an active or failed torrent is
        // started again, and any other torrent gets its earlier state back.
        pieceManager.changePath(destination, new Runnable() {
            @Override
            public void run() {
                if (TorrentState.activeStates.contains(oldState) || TorrentState.ERROR.equals(oldState)) {
                    start();
                } else {
                    status.swapStatus(oldState);
                }
            }
        });
    }

    public void register(Object object) {
        eventBus.register(object);
    }

    public void addPeers(Collection<SocketAddress> addrs) {
        peerManager.addAddresses(addrs);
    }

    /**
     * Each index is passed to the piece manager in list order. Afterwards, a seeding torrent whose
     * new selection is no longer complete resets its peers and falls back to DOWNLOADING.
     */
    public void setFileIndicesWanted(List<Integer> fileIndices, boolean wanted) {
        for (Iterator<Integer> iterator = fileIndices.iterator(); iterator.hasNext(); ) {
            int index = iterator.next();
            pieceManager.setFileWanted(index, wanted);
        }
        if (status.getStatus() == TorrentState.SEEDING && !pieceManager.isComplete()) {
            peerManager.reset();
            status.swapStatus(TorrentState.DOWNLOADING);
            eventBus.post(new StateChange(getName(), TorrentState.DOWNLOADING, TorrentState.SEEDING));
        }
    }

    /**
     * Same seeding-to-downloading fallback as setFileIndicesWanted, applied after selecting or
     * deselecting every piece.
     */
    public void setAllFilesWanted(boolean wanted) {
        pieceManager.setAllSelected(wanted);
        if (status.getStatus() == TorrentState.SEEDING && !pieceManager.isComplete()) {
            peerManager.reset();
            status.swapStatus(TorrentState.DOWNLOADING);
            eventBus.post(new StateChange(getName(), TorrentState.DOWNLOADING, TorrentState.SEEDING));
        }
    }

    public void unregister(Object object) {
        eventBus.unregister(object);
    }

    /**
     * File paths are turned into indices by the torrent's info and then handled like
     * setFileIndicesWanted.
     */
    public void setFilesWanted(List<String> filePaths, boolean wanted) {
        setFileIndicesWanted(torrentInfo.getInfo().getFileIndices(filePaths), wanted);
    }

    /**
     * The flag switches sequential mode on both the piece manager and the statistics.
     */
    public void setSequential(boolean sequential) {
        pieceManager.setSequential(sequential);
        status.setSequential(sequential);
    }

    /**
     * @return true if torrent is actually started
     * Torrent won't start while loading pieces
     */
    public synchronized boolean start() {
        // Refuses while INIT_PIECES is held, so a start during loadPieces() or a running StartTask
        // returns false and has no effect.
        if (status.getStatus() != TorrentState.INIT_PIECES) {
            pieceManager.onStart();

            final boolean complete = pieceManager.isComplete();
            final boolean hasNoInfo = torrentInfo.hasNoInfo();
            final TorrentState startState;
            // The start state is picked in order: complete gives SEEDING, known info gives
            // DOWNLOADING, and a torrent still lacking its info gives DOWNLOADING_METADATA.
            if (complete) {
                startState = TorrentState.SEEDING;
            } else if (!hasNoInfo) {
                startState = TorrentState.DOWNLOADING;
            } else {
                startState = TorrentState.DOWNLOADING_METADATA;
            }
            // STARTING is visible while peerManager.start() runs, and the posted event names
            // STARTING as the old state rather than the state the torrent had before.
            status.swapStatus(TorrentState.STARTING);
            // start everything
            peerManager.start();
            status.swapStatus(startState);
            eventBus.post(new StateChange(getName(), startState, TorrentState.STARTING));
            // Resetting the meter keeps bytes counted before this start out of later ETA
            // estimates.
            pieceRate.reset();
            return true;
        }
        return false;
    }

    /**
     * stop() runs first, so peers are stopped before the piece manager shuts down; the flag is
     * only passed through.
     */
    public void stopAndSave(boolean withTrackers) {
        stop();
        pieceManager.shutdown(withTrackers);
    }

    public byte[] getInfoHash() {
        return torrentInfo.getInfoHashBytes();
    }

    /**
     * The info-hash string serves as the torrent name in every StateChange this class posts.
     */
    public String getName() {
        return torrentInfo.getInfoHashString();
    }

    public TorrentState getState() {
        return status.getStatus();
    }

    public Torrent getTorrentInfo() {
        return torrentInfo;
    }

    /**
     * Like suspend() and queue(), this returns false without effect while INIT_PIECES is held.
     */
    public boolean stop() {
        return changeState(TorrentState.STOPPED);
    }

    public boolean suspend() {
        return changeState(TorrentState.SUSPENDED);
    }

    public boolean queue() {
        return changeState(TorrentState.QUEUED);
    }

    @Subscribe
    public void ioErrorEvent(final IOErrorEvent event) {
        // The status change runs as a task on the event loop, not on the thread that posted the
        // event; changeState still skips it under INIT_PIECES.
        eventLoop.submit(new Runnable() {
            @Override
            public void run() {
                status.setErrorType(event.getReason());
                changeState(TorrentState.ERROR);
            }
        });
    }

    public PeerManager getPeerManager() {
        return peerManager;
    }

    public TorrentStatistics getStatus() {
        return status;
    }

    public FileNode getProgress() {
        return pieceManager.getFileTreeRoot();
    }

    public List<Tracker> getTrackers() {
        return peerManager.getTrackers();
    }

    @Subscribe
    public void metadataComplete(MetadataCompleteEvent event) {
        // The status is set without checking its current value, and the event always names
        // DOWNLOADING_METADATA as the old state.
        status.swapStatus(TorrentState.DOWNLOADING);
        eventBus.post(new StateChange(getName(), TorrentState.DOWNLOADING, TorrentState.DOWNLOADING_METADATA));
    }

    public List<PeerInfo> getPeers() {
        return peerManager.getPeerInfos();
    }

    @Subscribe
    public void newPieceEvent(NewPieceEvent pieceEvent) {
        // ETA is the time the meter needs for size minus downloaded bytes at the current rate.
        pieceRate.add(pieceEvent.getBytes());
        status.setEta(pieceRate.timeToTransfer(status.getSize() - status.getDownloaded()));

        // Only DOWNLOADING becomes SEEDING, with both a StateChange and a TorrentIsDoneEvent; a
        // torrent that completes while in another state changes nothing here.
        if (pieceManager.isComplete()) {
            if (status.getStatus() == TorrentState.DOWNLOADING) {
                status.swapStatus(TorrentState.SEEDING);
                eventBus.post(new StateChange(pieceEvent.getName(), TorrentState.SEEDING, TorrentState.DOWNLOADING));
                eventBus.post(new TorrentIsDoneEvent(pieceEvent.getName()));
            }
        }
    }

    /**
     * A new StartTask is queued only if none was queued yet or the last one has finished, so
     * repeated calls while one is pending collapse into that one.
     */
    public synchronized void scheduleStart() {
        if (startFuture == null || startFuture.isDone()) {
            startFuture = pieceManager.submitTask(new StartTask());
            return;
        }
    }

    /**
     * @return event bus for this torrent. You can use it to register
     * for event messages that torrent posts
     */
    public EventBus getEventBus() {
        return eventBus;
    }

    public void reannounce() {
        peerManager.flushPeers();
    }

    public PieceManager getPieceManager() {
        return pieceManager;
    }

    public BitSet getFilesToDownload() {
        return pieceManager.getFilesToDownload();
    }

    /**
     * Background restart of the torrent, run through the piece manager's prioritised task queue.
     */
    class StartTask implements Prioritized, Runnable {

        @Override
        public long getPriority() {
            return 2;
        }

        @Override
        public void run() {
            try {
                final TorrentState prev = status.replaceStatus(TorrentState.INIT_PIECES); // locking state
                // Peers are stopped before the piece manager reset so that no peer traffic reaches
                // pieces while they are being reset.
                peerManager.stop();
                pieceManager.reset();
                final TorrentState newState;
                // A torrent that was stopped, suspended, queued or still fetching metadata keeps
                // that state after the reset; any other earlier state becomes SEEDING or
                // DOWNLOADING depending on completeness.
                if (TorrentState.STOPPED.equals(prev) || TorrentState.SUSPENDED.equals(prev) || TorrentState.DOWNLOADING_METADATA.equals(prev) || TorrentState.QUEUED.equals(prev)) {
                    newState = prev;
                } else if (pieceManager.isComplete()) {
                    newState = TorrentState.SEEDING;
                } else {
                    newState = TorrentState.DOWNLOADING;
                }
                status.swapStatus(newState);
                eventBus.post(new StateChange(getName(), newState, prev));

                // Peers are started only if the state chosen above is one of the active states, so
                // a kept STOPPED or QUEUED stays idle.
                if (TorrentState.activeStates.contains(status.getStatus())) {
                    peerManager.start();
                }
            } catch (Throwable throwable) {
                // Any failure is reported, and STOPPED replaces the status, which also releases an
                // INIT_PIECES lock taken above. The StateChange has a null old state because the
                // earlier state may not be known here.
                eventBus.post(new Failure(torrentInfo.getInfoHashString(), throwable));
                status.swapStatus(TorrentState.STOPPED);
                if (peerManager.isRunning()) {
                    peerManager.stop();
                }
                eventBus.post(new StateChange(getName(), TorrentState.STOPPED, null));
            }
        }
    }

    @Override
    public String toString() {
        return status.toString();
    }
}
