/*
 * Describes a storage location that cannot be changed after construction: a display name, a
 * HierarchicalUri, and enabled, system and visible flags.
 */
package com.dalmeria.cattorrent.storage;

public class StorageRoot {
    private final String name;
    private final HierarchicalUri location;
    private final boolean enabled;
    private final boolean system;
    private final boolean visible;

    /**
     * The short form makes a root that is not enabled and not system but is visible, as used for
     * the default public folders.
     */
    StorageRoot(String name, HierarchicalUri location) {
        this(name, location, false, false, true);
    }

    StorageRoot(String name, HierarchicalUri location, boolean enabled, boolean system, boolean visible) {
        this.name = name;
        this.location = location;
        this.enabled = enabled;
        this.system = system;
        this.visible = visible;
    }

    public String getName() {
        return name;
    }

    public HierarchicalUri getLocation() {
        return location;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSystem() {
        return system;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Equality and hash use only the name and location, so roots that differ only in their flags
     * count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StorageRoot that = (StorageRoot) o;

        return name.equals(that.name) && location.equals(that.location);

    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + location.hashCode();
        return result;
    }

}
