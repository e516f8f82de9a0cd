/*
 * A node of a torrent's file tree: either a file leaf wrapping a TorrentFile or a directory with
 * named children, reporting total length and the file indices it contains.
 */
package com.dalmeria.cattorrent.filetree;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

public interface TorrentNode extends Serializable, Comparable {
    TorrentNode getChild(String name);
    String getName();
    List<String> getPath();
    boolean isFile();
    TorrentFile getFile();
    Collection<TorrentNode> getChildren();
    Iterable<? extends Integer> getFileIndices();
    long getLength();
}
