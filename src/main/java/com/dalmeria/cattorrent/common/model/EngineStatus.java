/*
 * Lists the states an engine can be in, plus two preset groupings of those states.
 */
package com.dalmeria.cattorrent.common.model;

import java.util.EnumSet;

public enum EngineStatus {
    NONE,
    INIT_PIECES,
    STARTING,
    DOWNLOADING,
    DOWNLOADING_METADATA,
    SUSPENDED,
    SEEDING,
    STOPPED,
    ERROR;

    /**
     * SEEDING counts as active but not as downloading, so DOWNLOADING_STATUSES is a strict subset
     * of this set.
     */
    public static final EnumSet<EngineStatus> ACTIVE_STATUSES = EnumSet.of(DOWNLOADING, DOWNLOADING_METADATA, SEEDING);

    public static final EnumSet<EngineStatus> DOWNLOADING_STATUSES = EnumSet.of(DOWNLOADING, DOWNLOADING_METADATA);
}
