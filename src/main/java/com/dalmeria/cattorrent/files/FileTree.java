package com.dalmeria.cattorrent.files;

import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.metainfo.TorrentInfo;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.filetree.TorrentNode;

import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

/**
 * DTO for tree structure of files in the torrent.
 */
public class FileTree {

    /**
     * Set by buildNode when it reaches the top-level node, which has no parent.
     */
    private FileNode root;

    private final FileNode[] nodes;

    public FileTree(TorrentInfo torrentInfo) {
        this(torrentInfo, null);
    }

    public FileTree(TorrentInfo torrentInfo, BitSet selectedFiles) {
        TorrentNode torrentTree = torrentInfo.getRootEntry();
        // One slot per file index; every slot must be filled by a file node or construction fails.
        nodes = new FileNode[torrentInfo.getFiles().size()];
        // root is still null here, which marks the first node as the root.
        buildNode(root, torrentTree, selectedFiles);
        // An index missing from the tree leaves a null slot, reported with the whole array.
        if (Arrays.asList(nodes).contains(null)) {
            throw new NullPointerException("Torrent is corrupted. There are null elements in files array." +
                    Arrays.toString(nodes));
        }
    }

    private void buildNode(FileNode parentNode,
                           TorrentNode node,
                           BitSet selectedFiles) {

        FileNode fileNode;
        TorrentFile file = node.getFile();
        // If node doesn't contain torrent file then it is a directory
        // otherwise it is a file
        if (file != null) {
            // If selectedFiles is null every file is selected
            boolean selected = selectedFiles == null || selectedFiles.get(file.getIndex());
            // Progress always starts at 0, whether the file is selected or not.
            fileNode = new FileNode(file.getIndex(), node.getName(), node.getPath(), FileNode.NodeType.FILE, node.getLength(), 0, selected);
            // A repeated index overwrites the earlier node in the array, though both stay in the
            // tree.
            nodes[file.getIndex()] = fileNode;
        } else {
            // Directories use index -1 and false; their selection is derived from children.
            fileNode = new FileNode(-1, node.getName(), node.getPath(), FileNode.NodeType.DIRECTORY, 0L, 0L, false);
            for (TorrentNode child : node.getChildren()) {
                buildNode(fileNode, child, selectedFiles);
            }
        }
        if (parentNode == null) {
            root = fileNode;
        } else {
            parentNode.addChild(fileNode);
        }

    }

    public FileNode getRoot() {
        return root;
    }

    public FileNode getFile(int index) {
        return nodes[index];
    }

    public List<FileNode> getFiles() {
        return ImmutableList.copyOf(nodes);
    }
}
