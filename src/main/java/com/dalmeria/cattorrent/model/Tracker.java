package com.dalmeria.cattorrent.model;

import java.io.Serializable;
import java.net.URI;

public class Tracker implements Serializable {
    private final URI uri;
    /**
     * Status, retry count and next attempt are volatile so one thread can read them while another
     * updates them; each field is updated on its own, not as a group.
     */
    private volatile RequestStatus status;
    private volatile int retryCount;
    private volatile long nextAttempt;

    public Tracker(URI uri, RequestStatus status, int retryCount, long nextAttempt) {
        this.uri = uri;
        this.status = status;
        this.retryCount = retryCount;
        this.nextAttempt = nextAttempt;
    }

    public URI getUri() {
        return uri;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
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

    public int getRetryCount() {
        return retryCount;
    }

    public long getNextAttempt() {
        return nextAttempt;
    }
}
