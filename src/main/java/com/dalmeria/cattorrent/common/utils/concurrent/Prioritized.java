/*
 * Exposes a single long priority that callers can order objects by.
 */
package com.dalmeria.cattorrent.common.utils.concurrent;

public interface Prioritized {
    long getPriority();
}
