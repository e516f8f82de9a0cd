/*
 * Immutable record of a TorrentState transition under a name; the constructor takes the new state
 * before the previous one, the reverse of the field order.
 */
package com.dalmeria.cattorrent.events;

import com.dalmeria.cattorrent.model.TorrentState;

public class StateChange {
    private final String name;
    private final TorrentState from;
    private final TorrentState to;

    public StateChange(String name, TorrentState to, TorrentState from) {
        this.name = name;
        this.from = from;
        this.to = to;
    }

    public String getName() {
        return name;
    }

    public TorrentState getFrom() {
        return from;
    }

    public TorrentState getTo() {
        return to;
    }
}
