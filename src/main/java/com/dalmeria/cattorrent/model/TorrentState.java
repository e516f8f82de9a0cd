/*
 * Lifecycle states plus two raw EnumSets: activeStates holds both members of downloadingStates and
 * SEEDING, so every downloading state is also active.
 */
package com.dalmeria.cattorrent.model;

import java.util.EnumSet;

public enum  TorrentState  {
    NONE,
    INIT_PIECES,
    STARTING,
    DOWNLOADING,
    DOWNLOADING_METADATA,
    MOVING,
    SUSPENDED,
    SEEDING,
    STOPPED,
    ERROR,
    QUEUED;

    public static final EnumSet activeStates = EnumSet.of(DOWNLOADING, DOWNLOADING_METADATA, SEEDING);
    public static final EnumSet downloadingStates = EnumSet.of(DOWNLOADING, DOWNLOADING_METADATA);
}
