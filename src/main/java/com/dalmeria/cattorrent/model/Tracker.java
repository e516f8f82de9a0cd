package com.dalmeria.cattorrent.model;

import java.io.Serializable;
import java.net.URI;

public class Tracker implements Serializable {
    private final URI uri;
    /**
     * Status, peer count and next attempt are volatile so one thread can read them while another
     * updates them; each field is updated on its own, not as a group.
     */
    private volatile RequestStatus status;
    private volatile int peerCount;
    private volatile long nextAttempt;

    public Tracker(URI uri, RequestStatus status, int peerCount, long nextAttempt) {
        this.uri = uri;
        this.status = status;
        this.peerCount = peerCount;
        this.nextAttempt = nextAttempt;
    }

    public URI getUri() {
        return uri;
    }

    public void setPeerCount(int peerCount) {
        this.peerCount = peerCount;
    }

    public void setNextAttempt(long nextAttempt) {
        this.nextAttempt = nextAttempt;
    }

    public void setStatus(RequestStatus status) {
        this.status = status;
    }

    public RequestStatus getStatus() {
        return status;
    }

    public int getPeerCount() {
        return peerCount;
    }

    public long getNextAttempt() {
        return nextAttempt;
    }
}
