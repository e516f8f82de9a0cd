/*
 * Holds a parsed info section: the raw bencoded bytes it came from, a flat file list indexed in
 * parse order, and a tree of nodes rooted at rootEntry. It also keeps the piece size, the total
 * length and the concatenated piece hashes. Path lookups walk the tree from the root one name at a
 * time. The info hash is recomputed from the raw bytes on each call.
 */
package com.dalmeria.cattorrent.metainfo;

import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.filetree.TorrentNode;
import com.dalmeria.cattorrent.io.Sha1Digest;
import com.dalmeria.cattorrent.storage.HierarchicalUri;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class TorrentInfo implements Serializable {
    private final byte[] infoBytes;
    private final List<TorrentFile> files;
    private final TorrentNode rootEntry;
    private final String name;
    private final int pieceLength;
    private final long totalLength;
    private final byte[] pieceHashes;

    TorrentInfo(byte[] infoBytes, List<TorrentFile> files, TorrentNode rootEntry, String name, int pieceLength, long totalLength, byte[] pieceHashes) {
        this.infoBytes = infoBytes;
        this.files = files;
        this.rootEntry = rootEntry;
        this.name = name;
        this.pieceLength = pieceLength;
        this.totalLength = totalLength;
        this.pieceHashes = pieceHashes;
    }

    public HierarchicalUri getFileLocation(HierarchicalUri downloadPath, int fileIndex) {
        TorrentFile torrentFile = files.get(fileIndex);
        // If there is only one file in this torrent we skip torrent name and place it right in downloadPath
        if (files.size() == 1) {
            return torrentFile.resolve(downloadPath);
        }
        // With several files, each file is resolved against downloadPath plus one extra segment
        // named after the torrent.
        HierarchicalUri torrentNamePart = downloadPath.appendSegment(getName(), true);
        return torrentFile.resolve(torrentNamePart);
    }

    /**
     * Returns null when no raw bytes were kept.
     */
    String decodeInfo(Charset charset) {
        if (infoBytes != null) {
            return new String(infoBytes, charset);
        }
        return null;
    }

    public List<TorrentFile> getFiles() {
        return files;
    }

    /**
     * Walks the tree by exact child names and returns the children of the node reached. As soon as
     * a name is missing, it returns an empty list.
     */
    public List<TorrentNode> findEntries(List<String> path) {
        TorrentNode cur = rootEntry;
        for (String pathElt : path) {
            cur = cur.getChild(pathElt);
            if (cur == null) {
                return Collections.emptyList();
            }
        }
        // An empty path on a single-file torrent stops at the root, which is itself the file, so
        // the root is returned instead of its children.
        if (cur == rootEntry && cur.isFile()) {
            return ImmutableList.of(cur);
        }
        return ImmutableList.copyOf(cur.getChildren());
    }

    public TorrentNode getRootEntry() {
        return rootEntry;
    }

    /**
     * Unlike findEntries, this skips '.' segments and collects every file below the node, not only
     * its direct children.
     */
    public List<Integer> getFileIndices(List<String> path) {
        ImmutableList.Builder<Integer> fileIndexes = ImmutableList.builder();

        TorrentNode cur = rootEntry;
        for (String pathElt : path) {
            if (".".equals(pathElt)) {
                continue;
            }
            cur = cur.getChild(pathElt);
            if (cur == null) {
                return Collections.emptyList();
            }
        }

        // Breadth-first: a file node adds its index and a directory node queues its children.
        // Files nearer the start path therefore come first.
        Queue<TorrentNode> queue = new LinkedList<>(cur.getChildren());
        while (!queue.isEmpty()) {
            TorrentNode node = queue.poll();
            TorrentFile entry = node.getFile();
            if (entry != null) {
                fileIndexes.add(entry.getIndex());
            } else {
                queue.addAll(node.getChildren());
            }
        }
        return fileIndexes.build();
    }

    public String getName() {
        return name;
    }

    public int getPieceLength() {
        return pieceLength;
    }

    public byte[] getPieceHashes() {
        return pieceHashes;
    }

    public long getTotalLength() {
        return totalLength;
    }

    /**
     * Hashed again on every call from the stored bytes; for a parsed torrent this is its info
     * hash.
     */
    byte[] getInfoHash() {
        return Sha1Digest.sha1(infoBytes);
    }

    public int getPieceCount() {
        // Each SHA-1 piece hash takes 20 bytes, so 60 bytes of hashes means 3 pieces.
        return pieceHashes.length / 20;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TorrentInfo that = (TorrentInfo) o;

        if (pieceLength != that.pieceLength) return false;
        if (totalLength != that.totalLength) return false;
        if (!files.equals(that.files)) return false;
        if (!name.equals(that.name)) return false;
        if (!Arrays.equals(pieceHashes, that.pieceHashes)) return false;
        return Arrays.equals(infoBytes, that.infoBytes);
    }

    @Override
    public int hashCode() {
        int result = files.hashCode();
        result = 31 * result + name.hashCode();
        result = 31 * result + pieceLength;
        result = 31 * result + Arrays.hashCode(pieceHashes);
        result = 31 * result + Arrays.hashCode(infoBytes);
        // Folds the high and low 32 bits of the long together, as Long.hashCode does.
        result = 31 * result + (int) (totalLength ^ (totalLength >>> 32));
        return result;
    }
}
