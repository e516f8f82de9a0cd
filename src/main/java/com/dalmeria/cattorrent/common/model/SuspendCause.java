/*
 * Enumerates the two suspend causes, NO_WIFI and NO_CHARGER, as plain constants with no data.
 */
package com.dalmeria.cattorrent.common.model;

public enum SuspendCause {
    NO_WIFI, NO_CHARGER
}
