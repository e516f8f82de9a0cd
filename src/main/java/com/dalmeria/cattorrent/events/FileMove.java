/*
 * Immutable value holding a name with a source and a target HierarchicalUri; the constructor
 * stores all three as given and the getters return them unchanged.
 */
package com.dalmeria.cattorrent.events;

import com.dalmeria.cattorrent.storage.HierarchicalUri;

public class FileMove {
    private final String name;
    private final HierarchicalUri source;
    private final HierarchicalUri target;

    public FileMove(String name, HierarchicalUri source, HierarchicalUri target) {
        this.name = name;
        this.source = source;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public HierarchicalUri getSource() {
        return source;
    }

    public HierarchicalUri getTarget() {
        return target;
    }
}
