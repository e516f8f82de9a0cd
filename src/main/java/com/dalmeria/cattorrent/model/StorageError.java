/*
 * Four constant values, with no fields, constructors or methods of their own.
 */
package com.dalmeria.cattorrent.model;

public enum StorageError {
    FILE_TOO_LARGE, NO_SPACE, NO_RIGHTS, UNKNOWN
}
