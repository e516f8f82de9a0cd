/*
 * Serializable snapshot of one peer: socket address, uploaded and downloaded totals and client
 * name, all final and set once by the constructor. PeerRegistry.getPeerInfos gathers these from
 * each active peer's getStats.
 */
package com.dalmeria.cattorrent.model;

import java.io.Serializable;
import java.net.InetSocketAddress;

public class PeerInfo implements Serializable {
    private final InetSocketAddress address;
    private final long uploaded;
    private final long downloaded;
    private final String clientName;

    public PeerInfo(InetSocketAddress address, long uploaded, long downloaded, String clientName) {
        this.address = address;
        this.uploaded = uploaded;
        this.downloaded = downloaded;
        this.clientName = clientName;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public long getUploaded() {
        return uploaded;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public String getClientName() {
        return clientName;
    }
}
