/*
 * Represents one node of a torrent's file tree. A file leaf keeps its own length, completed byte
 * count and selection flag. A directory keeps a child map keyed by name, and computes its length,
 * completed bytes and selection by walking its children recursively on every call. Progress and
 * selection sit in atomic holders, so they can be changed on a node while other threads read and
 * sum the tree.
 */
package com.dalmeria.cattorrent.files;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class FileNode implements Serializable {

    public enum NodeType {
        FILE, DIRECTORY, UP
    }

    /**
     * Position in the torrent's file list for file nodes; the tree builder passes -1 for
     * directories.
     */
    private final int index;
    private final NodeType type;
    private final String name;
    private final long length;
    private final AtomicLong completedBytes;
    private final List<String> path;
    private final AtomicReference<Boolean> selected;
    private final Map<String, FileNode> children;

    public FileNode(int index, String name, List<String> path, NodeType type, long length, long completedBytes, boolean selected) {
        this.index = index;
        this.type = type;
        this.name = name;
        this.length = length;
        this.completedBytes = new AtomicLong(completedBytes);
        this.path = path;
        this.selected = new AtomicReference<>(selected);
        // Only directories get a mutable map; files get the immutable empty map, so addChild on a
        // file node throws UnsupportedOperationException.
        children = (type == NodeType.DIRECTORY) ? new HashMap<>() : Collections.emptyMap();
    }

    /**
     * The stored counter changes even on a directory, but a directory's getCompletedBytes ignores
     * it and sums its children instead.
     */
    public long addCompleted(long delta) {
        return completedBytes.addAndGet(delta);
    }

    public FileNode getChild(String name) {
        return children.get(name);
    }

    public String getName() {
        return name;
    }

    void addChild(FileNode node) {
        // Children are keyed by name, so adding a second child with the same name replaces the
        // first one.
        children.put(node.getName(), node);
    }

    public void setSelected(Boolean selected) {
        // On a directory the stored flag is set but never read, since isSelected recomputes the
        // value from the children.
        this.selected.set(selected);
    }

    public Collection<FileNode> getChildren() {
        return Collections.unmodifiableCollection(children.values());
    }

    public long getLength() {
        if (NodeType.FILE == type) {
            return length;
        }
        // The length given to the constructor is ignored for directories; their length is summed
        // from all descendants on each call.
        long length = 0L;
        for (FileNode child : children.values()) {
            length += child.getLength();
        }
        return length;
    }

    public void resetCompleted() {
        completedBytes.set(0L);
    }
    // For a directory: the value shared by all child nodes, or null if they differ or any is undetermined
    public Boolean isSelected() {
        if (NodeType.FILE == type) {
            return selected.get();
        }
        // A directory with no children returns null, because result is never assigned. For
        // example, children true and true give true, while true and false give null.
        Boolean result = null;
        for (FileNode child : children.values()) {
            Boolean selectedChild = child.isSelected();
            if (selectedChild == null) {
                return null;
            }
            if (result == null) {
                result = selectedChild;
            } else if (!result.equals(selectedChild)) {
                return null;
            }
        }
        return result;
    }

    public NodeType getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }

    public long getCompletedBytes() {
        if (NodeType.FILE == type) {
            return completedBytes.get();
        }
        long length = 0L;
        for (FileNode child : children.values()) {
            length += child.getCompletedBytes();
        }
        return length;
    }

    @Override
    public String toString() {
        return "FileNode{" +
                "index=" + index +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", path=" + path +
                '}';
    }
}
