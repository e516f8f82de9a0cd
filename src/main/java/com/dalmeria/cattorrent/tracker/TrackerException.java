/*
 * Checked exception that wraps another throwable as its cause.
 */
package com.dalmeria.cattorrent.tracker;

class TrackerException extends Exception {
    TrackerException(Throwable e) {
        super(e);
    }
}
