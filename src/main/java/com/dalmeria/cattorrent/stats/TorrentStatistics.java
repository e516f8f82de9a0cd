/*
 * Holds the live figures of one torrent: status, byte counts, speeds, peer counts, ETA, free disk
 * space and error. These sit in volatile fields or atomic holders, so several threads can set and
 * read them without locking. Every mutator bumps a change counter that isChanged reads and clears,
 * which lets a poller tell whether anything moved since its last check. Free space is asked of the
 * file accessor at most once per second, triggered by the constructor, path changes and download
 * changes.
 */
package com.dalmeria.cattorrent.stats;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.storage.FileAccessor;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.model.StorageError;
import com.dalmeria.cattorrent.model.TorrentState;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * TorrentStatistic contains statistic information about the torrent.
 * It is persistable using java serialization.
 */

public class TorrentStatistics implements PeerStats, TorrentStats, Serializable {

    /**
     * Minimum gap between free-space queries; refreshFreeSpace needs strictly more than 1000 ms to
     * have passed.
     */
    public final static long UPDATE_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * Starts at 0, so the first refresh, made in the constructor, always queries the accessor.
     */
    private volatile long lastUpdateTime;

    /**
     * Cached result of the last query; it stays unchanged while a path is set and either the
     * provider is missing or the interval has not passed.
     */
    private volatile long freeSpace;

    /**
     * Estimated time of arrival
     */
    private volatile long eta;

    /**
     * Download speed
     */
    private volatile long downloadSpeed;

    /**
     * Upload speed
     */
    private volatile long uploadSpeed;

    private volatile int peers;

    private volatile int activePeers;

    private volatile StorageError errorType;

    private final String infoHash;

    private volatile String name;

    private volatile String comment;

    private final AtomicReference<TorrentState> status;

    private volatile HierarchicalUri downloadPath;

    private final AtomicLong downloaded;

    private final AtomicLong size;

    private volatile boolean sequential;

    /**
     * Transient, so after deserialization it is null, and refreshFreeSpace then keeps the
     * serialized free space while a path is set.
     */
    private transient FileAccessor freeSpaceProvider;

    /**
     * Starts at 1, so the first isChanged call reports a change even before any setter runs; each
     * mutator adds 1 and isChanged resets it to 0.
     */
    private final AtomicLong changeCounter;

    public TorrentStatistics(Torrent torrent,
                             TorrentState status,
                             HierarchicalUri downloadPath,
                             long downloaded, long size,
                             boolean sequential,
                             FileAccessor freeSpaceProvider) {
        this.infoHash = torrent.getInfoHashString();
        this.name = torrent.getName();
        this.comment = torrent.getComment();
        this.status = new AtomicReference<>(status);
        this.downloadPath = downloadPath;
        this.downloaded = new AtomicLong(downloaded);
        this.size = new AtomicLong(size);
        this.sequential = sequential;
        this.freeSpaceProvider = freeSpaceProvider;
        this.changeCounter = new AtomicLong(1L);
        // Runs after the path and provider are assigned, since it reads both; with lastUpdateTime
        // still 0, it queries at once.
        refreshFreeSpace();
    }

    public TorrentState replaceStatus(TorrentState status) {
        try {
            // Returns the status being replaced; the finally block bumps the change counter after
            // that value is taken, the same way swapStatus does.
            return this.status.getAndSet(status);
        } finally {
            changeCounter.incrementAndGet();
        }
    }

    @Override
    public HierarchicalUri getDownloadPath() {
        return downloadPath;
    }

    @Override
    public void setActivePeers(int activePeers) {
        this.activePeers = activePeers;
        changeCounter.incrementAndGet();
    }

    @Override
    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
        changeCounter.incrementAndGet();
    }

    public void setErrorType(StorageError errorType) {
        this.errorType = errorType;
        changeCounter.incrementAndGet();
    }

    @Override
    public void setName(String name) {
        this.name = name;
        changeCounter.incrementAndGet();
    }

    public void setSequential(boolean sequential) {
        this.sequential = sequential;
        changeCounter.incrementAndGet();
    }

    @Override
    public void setDownloadPath(HierarchicalUri downloadPath) {
        this.downloadPath = downloadPath;
        // The new path is stored before refreshing, so a query that passes the one-second gate
        // measures the new location; inside the gate, the old free space remains until a later
        // refresh.
        refreshFreeSpace();
        changeCounter.incrementAndGet();
    }

    @Override
    public long getFreeSpace() {
        return freeSpace;
    }

    public TorrentState swapStatus(TorrentState state) {
        try {
            return status.getAndSet(state);
        } finally {
            changeCounter.incrementAndGet();
        }
    }

    @Override
    public void setComment(String comment) {
        this.comment = comment;
        changeCounter.incrementAndGet();
    }

    @Override
    public void setPeers(int peers) {
        this.peers = peers;
        changeCounter.incrementAndGet();
    }

    @Override
    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
        changeCounter.incrementAndGet();
    }

    public String getInfoHash() {
        return infoHash;
    }

    @Override
    public void setDownloaded(long downloaded) {
        this.downloaded.set(downloaded);
        refreshFreeSpace();
        changeCounter.incrementAndGet();
    }

    @Override
    public long addDownloaded(long delta) {
        try {
            // Progress updates also trigger free-space refreshes; the counter is bumped in finally
            // even if the accessor throws.
            long d = downloaded.addAndGet(delta);
            refreshFreeSpace();
            return d;
        } finally {
            changeCounter.incrementAndGet();
        }
    }

    public TorrentState getStatus() {
        return status.get();
    }

    public String getName() {
        return name;
    }

    @Override
    public void setSize(long size) {
        this.size.set(size);
        changeCounter.incrementAndGet();
    }

    public String getComment() {
        return comment;
    }

    @Override
    public long addSize(long value) {
        try {
            return size.addAndGet(value);
        } finally {
            changeCounter.incrementAndGet();
        }
    }

    public long getDownloaded() {
        return downloaded.get();
    }

    public void setEta(long eta) {
        this.eta = eta;
        changeCounter.incrementAndGet();
    }

    public long getSize() {
        return size.get();
    }

    public long getEta() {
        return eta;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public int getPeers() {
        return peers;
    }

    public int getActivePeers() {
        return activePeers;
    }

    public boolean isSequential() {
        return sequential;
    }

    public StorageError getErrorType() {
        return errorType;
    }

    public boolean isChanged() {
        // Reads and clears in one atomic step, so two pollers never both see the same change. For
        // example, after three setters the counter is 3: the first call returns true, and the next
        // returns false until another setter runs.
        return changeCounter.getAndSet(0L) > 0L;
    }

    private void refreshFreeSpace() {
        // A call within 1000 ms of the last query does nothing at all, even right after a new
        // download path is set.
        if (System.currentTimeMillis() - lastUpdateTime > UPDATE_INTERVAL_MILLIS) {
            lastUpdateTime = System.currentTimeMillis();
            // A null path forces free space to 0 at once, while a missing provider leaves the
            // cached value.
            if (downloadPath != null) {
                if (freeSpaceProvider != null) {
                    freeSpace = freeSpaceProvider.getFreeSpace(downloadPath);
                }
            } else {
                freeSpace = 0L;
            }
        }
    }

    public double getPercentDone() {
        // Example: 250 of 1000 bytes gives 25.0. The division is done in double, so a size of 0
        // yields NaN or Infinity rather than an exception; both fail the test below and 100.0 is
        // returned.
        double percentDone = (downloaded.get() / (double)size.get()) * 100;

        if (percentDone < 100.0) {
            return percentDone;
        }

        // Caps the result, so a downloaded count above size still reports 100.
        return 100.0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TorrentStatistics statistics = (TorrentStatistics) o;
        // status, downloaded and size are atomic holders, which compare by identity, so their
        // values are compared. lastUpdateTime and changeCounter are left out.
        return freeSpace == statistics.freeSpace && eta == statistics.eta && downloadSpeed == statistics.downloadSpeed &&
                uploadSpeed == statistics.uploadSpeed && peers == statistics.peers && activePeers == statistics.activePeers &&
                sequential == statistics.sequential && Objects.equal(infoHash, statistics.infoHash) &&
                Objects.equal(status.get(), statistics.status.get()) && downloaded.get() == statistics.downloaded.get() &&
                size.get() == statistics.size.get() && Objects.equal(name, statistics.name) &&
                Objects.equal(comment, statistics.comment) && Objects.equal(downloadPath, statistics.downloadPath) &&
                errorType == statistics.errorType;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals and reads the atomic holders' current values, so equal
        // objects get equal hashes.
        return Objects.hashCode(infoHash, status.get(), downloaded.get(), size.get(), name, comment, downloadPath, freeSpace, eta, downloadSpeed, uploadSpeed, peers, activePeers, sequential, errorType);
    }

    @Override
    public String toString() {
        // The atomic holders are passed as objects; their own toString prints the current value.
        return MoreObjects.toStringHelper(this)
                .add("infoHash", infoHash)
                .add("name", name)
                .add("comment", comment)
                .add("status", status)
                .add("downloadPath", downloadPath)
                .add("downloaded", downloaded)
                .add("size", size)
                .add("freeSpace", freeSpace)
                .add("eta", eta)
                .add("downloadSpeed", downloadSpeed)
                .add("uploadSpeed", uploadSpeed)
                .add("peers", peers)
                .add("activePeers", activePeers)
                .add("sequential", sequential)
                .add("errorType", errorType)
                .toString();
    }
}
