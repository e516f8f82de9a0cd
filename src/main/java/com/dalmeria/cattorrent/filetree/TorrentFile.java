/*
 * Describes one file of a torrent as an immutable value holding its position index, its path
 * segments and its byte length. The path is appended onto a root URI to locate the file in
 * storage. Equality and hashing cover all three fields.
 */
package com.dalmeria.cattorrent.filetree;

import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class TorrentFile implements Serializable {
    private final int index;
    private final List<String> path;
    private final long length;

    public TorrentFile(int index, List<String> path, long length) {
        this.index = index;
        // Copying into an immutable list keeps later changes to the caller's list out of this
        // object, so getPath can hand the list out directly; a null element makes the copy throw.
        this.path = ImmutableList.copyOf(path);
        this.length = length;
    }

    public int getIndex() {
        return index;
    }

    public HierarchicalUri resolve(HierarchicalUri rootUri) {
        // Segments are appended in order, so path [dir, a.txt] on root r gives r/dir/a.txt.
        return rootUri.appendSegments(path, false);
    }

    public List<String> getPath() {
        return path;
    }

    public long getLength() {
        return length;
    }

    public String getName() {
        // The last segment is the name; an empty path throws IndexOutOfBoundsException here.
        return path.get(path.size()-1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TorrentFile that = (TorrentFile) o;

        if (index != that.index) return false;
        if (length != that.length) return false;
        return path.equals(that.path);
    }

    @Override
    public int hashCode() {
        int result = index;
        result = 31 * result + path.hashCode();
        // Folds the 64-bit length into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (length ^ (length >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "TorrentFile{" +
                "index=" + index +
                ", path=" + Joiner.on(File.separator).join(path) +
                ", length=" + length +
                '}';
    }
}
