package com.dalmeria.cattorrent.storage;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Abstraction over FileSystem interactions incl. reading/writing bytes (as {@link FileChannel})
 */
public interface FileAccessor {

    /**
     * Opens a read-write channel on a file; the caller owns the returned channel and must close
     * it.
     */
    FileChannel openChannel(HierarchicalUri file) throws IOException;

    boolean moveTo(HierarchicalUri from, HierarchicalUri to) throws IOException;

    long getFreeSpace(HierarchicalUri file);

    boolean remove(HierarchicalUri path) throws IOException;
}
