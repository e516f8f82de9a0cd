/*
 * Immutable value pairing a failure message with the Throwable that caused it, each returned
 * unchanged by its getter.
 */
package com.dalmeria.cattorrent.events;

public class Failure {
    private final String message;
    private final Throwable cause;

    public Failure(String message, Throwable cause) {
        this.message = message;
        this.cause = cause;
    }

    public String getMessage() {
        return message;
    }

    public Throwable getCause() {
        return cause;
    }
}
