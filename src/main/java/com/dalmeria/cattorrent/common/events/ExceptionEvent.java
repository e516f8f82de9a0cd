/*
 * Carries, in final fields, a torrent's info hash string and the throwable raised for it.
 */
package com.dalmeria.cattorrent.common.events;

public class ExceptionEvent {

    private final String infoHash;
    private final Throwable exception;


    public ExceptionEvent(String infoHash, Throwable exception) {
        this.infoHash = infoHash;
        this.exception = exception;
    }

    public String getInfoHash() {
        return infoHash;
    }

    public Throwable getException() {
        return exception;
    }
}
