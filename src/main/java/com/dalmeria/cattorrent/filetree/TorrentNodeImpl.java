/*
 * Builds the torrent file tree from two kinds of node: leaves made from a TorrentFile, and
 * directories made from a path, whose children are kept in a name-sorted map. Callers create
 * directories, then attach nodes with addChild. Lengths and file indices are computed on demand by
 * recursing through the children, so nothing is cached and the results reflect later additions.
 * Ordering puts directories before files, compares directories by name and compares files by
 * index.
 */
package com.dalmeria.cattorrent.filetree;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TorrentNodeImpl implements TorrentNode{
    private final TorrentFile file;
    private final List<String> path;
    /**
     * Keyed by each child's name: a TreeMap for directories and an immutable empty map for leaves.
     */
    private final Map<String, TorrentNode> children;

    public TorrentNodeImpl(TorrentFile file) {
        this.file = file;
        this.path = file.getPath();
        // Leaves get an immutable empty map, so calling addChild on a file node throws
        // UnsupportedOperationException.
        this.children = Collections.emptyMap();
    }

    public TorrentNodeImpl(List<String> path) {
        this.path = path;
        // The TreeMap keeps children in name order, which fixes the order seen by getChildren,
        // getLength and collectFileIndices.
        this.children = new TreeMap<>();
        this.file = null;
    }

    @Override
    public TorrentNode getChild(String name) {
        return children.get(name);
    }

    @Override
    public String getName() {
        // A node with an empty path, such as the root, has an empty name.
        return path.size() > 0 ? path.get(path.size()-1) : "";
    }

    public void addChild(TorrentNode node) {
        // A child whose name is already present replaces the earlier one.
        children.put(node.getName(), node);
    }

    @Override
    public List<String> getPath() {
        return path;
    }

    @Override
    public boolean isFile() {
        return file != null;
    }

    /**
     * Two files compare by index, two directories by name, and a directory sorts before a file; an
     * object that is not a TorrentNodeImpl makes this node sort first. For example, file index 3
     * against file index 7 gives -4.
     */
    @Override
    public int compareTo(Object o) {
        if(o instanceof TorrentNodeImpl) {
            TorrentNodeImpl that = (TorrentNodeImpl) o;
            if (that.file != null && this.file != null) {
                return  this.file.getIndex() - that.file.getIndex() ;
            }
            if(that.file == null && this.file == null) {
                return this.getName().compareTo(that.getName());
            }
            if(this.file != null) {
                return 1;
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public TorrentFile getFile() {
        return file;
    }

    @Override
    public Collection<TorrentNode> getChildren() {
        return children.values();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TorrentNodeImpl that = (TorrentNodeImpl) o;

        if (!path.equals(that.path)) return false;
        if (children != null ? !children.equals(that.children) : that.children != null) return false;
        // Files are compared through their TorrentFile, and children are compared as whole maps,
        // so equality recurses down the entire subtree.
        return !(file != null ? !file.equals(that.file) : that.file != null);
    }

    @Override
    public Iterable<? extends Integer> getFileIndices() {
        return collectFileIndices();
    }

    @Override
    public long getLength() {
        // A leaf reports its file length, while a directory sums its children recursively; files
        // of 100 and 250 bytes give 350, and an empty directory gives 0.
        if(file!=null) {
            return  file.getLength();
        }
        long length = 0;
        for(TorrentNode node : children.values()) {
            length += node.getLength();
        }
        return length;
    }


    /**
     * Walks the subtree depth first in child-name order, returning a single index for a leaf and
     * an empty list for an empty directory.
     */
    public Collection<Integer> collectFileIndices() {
        if(file != null) {
            return ImmutableList.of(file.getIndex());
        }
        ImmutableList.Builder<Integer> builder = ImmutableList.builder();
        for(TorrentNode node : children.values()) {
            builder.addAll(node.getFileIndices());
        }
        return builder.build();
    }

    @Override
    public int hashCode() {
        int result = path.hashCode();
        result = 31 * result + (children != null ? children.hashCode() : 0);
        result = 31 * result + (file != null ? file.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TorrentNode{" +
                "path=" + Joiner.on(File.separator).join(path) +
                ", children=" + children +
                ", file=" + file +
                '}';
    }
}
