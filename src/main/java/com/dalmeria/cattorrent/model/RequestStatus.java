/*
 * Four status values; Tracker keeps one in a volatile field updated on its own.
 */
package com.dalmeria.cattorrent.model;

public enum RequestStatus {
    OK, REQUESTING, ERROR, NONE
}
