/*
 * Enumerates the error kinds that TorrentStatus can carry in its nullable errorType field.
 */
package com.dalmeria.cattorrent.common.model;

public enum ErrorType {
    NO_DATA,
    NO_SPACE,
    NO_RIGHTS,
    UNKNOWN,
}
