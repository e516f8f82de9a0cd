/*
 * Immutable, serializable snapshot of one peer connection: its address, current download and
 * upload speeds, and a version string, all set once in the constructor and read through getters.
 */
package com.dalmeria.cattorrent.common.model;

import java.io.Serializable;
import java.net.InetSocketAddress;

@SuppressWarnings("unused")
public class PeerStatus implements Serializable {
    private final InetSocketAddress address;
    private final long downloadSpeed;
    private final long uploadSpeed;
    private final String version;

    /**
     * Values are stored as given with no checks, so a null address or version and negative speeds
     * pass through unchanged.
     */
    public PeerStatus(InetSocketAddress address, long downloadSpeed, long uploadSpeed, String version) {
        this.address = address;
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
        this.version = version;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public String getVersion() {
        return version;
    }
}
