/*
 * Immutable, serializable summary of one torrent's state: identity, engine status, sizes, speeds,
 * peer counts, a sequential flag and an optional error kind. Other classes can create instances
 * only through the nested TorrentStatusBuilder, since the constructor is private; callers set the
 * fields they know and call build. getProgress derives a capped percentage from downloaded and
 * size. equals and hashCode compare the numeric and text fields but leave out sequential and
 * errorType, so two statuses differing only in those are treated as the same.
 */
package com.dalmeria.cattorrent.common.model;

import java.io.Serializable;

import javax.annotation.Nullable;

public class TorrentStatus implements Serializable {
    private final String infoHash;
    private final EngineStatus status;
    private final String name;
    private final String downloadPath;
    /**
     * getProgress divides downloaded by size, so both must be in the same unit.
     */
    private final long downloaded;
    private final long size;
    /**
     * Stored exactly as set on the builder; this class neither computes nor checks it, and the
     * builder defaults it to 0.
     */
    private final long eta;
    private final long downloadSpeed;
    private final long uploadSpeed;
    /**
     * peers and activePeers are independent counts; nothing here checks that activePeers does not
     * exceed peers.
     */
    private final int peers;
    private final int activePeers;
    private final boolean sequential;
    /**
     * Null when no error was set on the builder; it is also left out of toString.
     */
    @Nullable
    private final ErrorType errorType;

    private TorrentStatus(
            String infoHash,
            EngineStatus status,
            String name,
            String downloadPath,
            long downloaded,
            long size,
            long eta,
            long downloadSpeed,
            long uploadSpeed,
            int peers,
            int activePeers,
            boolean sequential,
            @Nullable ErrorType errorType
    ) {
        this.infoHash = infoHash;
        this.status = status;
        this.name = name;
        this.downloadPath = downloadPath;
        this.downloaded = downloaded;
        this.size = size;
        this.eta = eta;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.peers = peers;
        this.activePeers = activePeers;
        this.sequential = sequential;
        this.errorType = errorType;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public EngineStatus getStatus() {
        return status;
    }

    public String getName() {
        return name;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public long getSize() {
        return size;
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

    /**
     * Percentage of downloaded over size, capped at 100: 250 of 1000 gives 25.0, 1200 of 1000
     * gives 100. With size 0 and downloaded 0 or more, the division yields infinity or NaN,
     * neither of which passes the < 100 test, so 100 is returned.
     */
    public double getProgress() {
        double value = ((double)downloaded/size) * 100d;
        if (value < 100) {
            return value;
        } else {
            return 100d;
        }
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

    @Nullable
    public ErrorType getErrorType() {
        return errorType;
    }

    @Override
    public String toString() {
        return "TorrentStatus{" +
                "infoHash='" + infoHash + '\'' +
                ", status=" + status +
                ", name='" + name + '\'' +
                ", downloadPath='" + downloadPath + '\'' +
                ", downloaded=" + downloaded +
                ", size=" + size +
                ", eta=" + eta +
                ", downloadSpeed=" + downloadSpeed +
                ", uploadSpeed=" + uploadSpeed +
                ", peers=" + peers +
                ", activePeers=" + activePeers +
                '}';
    }

    /**
     * infoHash, name and downloadPath are dereferenced on this instance, so a status built without
     * them can throw NullPointerException when it is the receiver.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TorrentStatus that = (TorrentStatus) o;
        return downloaded == that.downloaded && size == that.size && eta == that.eta
                && downloadSpeed == that.downloadSpeed && uploadSpeed == that.uploadSpeed
                && peers == that.peers && activePeers == that.activePeers
                && infoHash.equals(that.infoHash) && status == that.status
                && name.equals(that.name) && downloadPath.equals(that.downloadPath);
    }

    /**
     * Folds each long into an int by XOR-ing its high and low halves, as Long.hashCode does; a
     * null infoHash, status, name or downloadPath throws here.
     */
    @Override
    public int hashCode() {
        int result = infoHash.hashCode();
        result = 31 * result + status.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + downloadPath.hashCode();
        result = 31 * result + (int) (downloaded ^ (downloaded >>> 32));
        result = 31 * result + (int) (size ^ (size >>> 32));
        result = 31 * result + (int) (eta ^ (eta >>> 32));
        result = 31 * result + (int) (downloadSpeed ^ (downloadSpeed >>> 32));
        result = 31 * result + (int) (uploadSpeed ^ (uploadSpeed >>> 32));
        result = 31 * result + peers;
        result = 31 * result + activePeers;
        return result;
    }

    /**
     * Mutable builder; any field not set keeps its Java default (null, 0 or false), and build does
     * no validation. Setters return the builder so calls can be chained, and build may be called
     * repeatedly, each call giving a new instance.
     */
    public static class TorrentStatusBuilder {
        private String infoHash;
        private EngineStatus status;
        private String name;
        private String downloadPath;
        private long downloaded;
        private long size;
        private long eta;
        private long downloadSpeed;
        private long uploadSpeed;
        private int peers;
        private int activePeers;
        private boolean sequential;
        private ErrorType errorType;

        public TorrentStatusBuilder() {
        }

        public TorrentStatusBuilder setInfoHash(String infoHash) {
            this.infoHash = infoHash;
            return this;
        }

        public TorrentStatusBuilder setStatus(EngineStatus status) {
            this.status = status;
            return this;
        }

        public TorrentStatusBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public TorrentStatusBuilder setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
            return this;
        }

        public TorrentStatusBuilder setDownloaded(long downloaded) {
            this.downloaded = downloaded;
            return this;
        }

        public TorrentStatusBuilder setSize(long size) {
            this.size = size;
            return this;
        }

        public TorrentStatusBuilder setEta(long eta) {
            this.eta = eta;
            return this;
        }

        public TorrentStatusBuilder setDownloadSpeed(long downloadSpeed) {
            this.downloadSpeed = downloadSpeed;
            return this;
        }

        public TorrentStatusBuilder setUploadSpeed(long uploadSpeed) {
            this.uploadSpeed = uploadSpeed;
            return this;
        }

        public TorrentStatusBuilder setPeers(int peers) {
            this.peers = peers;
            return this;
        }

        public TorrentStatusBuilder setActivePeers(int activePeers) {
            this.activePeers = activePeers;
            return this;
        }

        public TorrentStatusBuilder setSequential(boolean sequential) {
            this.sequential = sequential;
            return this;
        }

        /**
         * Leave unset or pass null when there is no error; getErrorType then returns null.
         */
        public TorrentStatusBuilder setErrorType(ErrorType errorType) {
            this.errorType = errorType;
            return this;
        }

        /**
         * Copies the builder's current values into a new TorrentStatus, so later setter calls do
         * not affect instances already built.
         */
        public TorrentStatus build() {
            return new TorrentStatus(
                    infoHash,
                    status,
                    name,
                    downloadPath,
                    downloaded,
                    size,
                    eta,
                    downloadSpeed,
                    uploadSpeed,
                    peers,
                    activePeers,
                    sequential,
                    errorType
                    );
        }


    }
}
