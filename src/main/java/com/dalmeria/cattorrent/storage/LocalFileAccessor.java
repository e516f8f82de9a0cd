/*
 * Maps the storage abstraction onto the local disk: channels are opened read-write through
 * RandomAccessFile, moves and recursive deletes go to one shared FileOperations helper, and
 * writability and free space are probed through java.io.File.
 */
package com.dalmeria.cattorrent.storage;

import com.dalmeria.cattorrent.io.FileOperations;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class LocalFileAccessor implements FileAccessor {

    private final FileOperations fileUtil;

    public LocalFileAccessor() {
        fileUtil = new FileOperations();
    }

    @Override
    public FileChannel openChannel(HierarchicalUri item) throws IOException {
        // A path ending in a slash names a folder, and a folder cannot be opened as a channel.
        if (item.isTrailingSlash()) {
            throw new IOException("Cannot open channel for folder");
        }
        final File file = item.toFile();
        final File directory = item.getParent().toFile();

        // Parent folders are created only when both the file and its folder are missing; the "rw"
        // mode then creates the file itself if it is absent.
        if(!file.exists() && !directory.exists()) {
            directory.mkdirs();
        }
        return new RandomAccessFile(file, "rw").getChannel();
    }

    @Override
    public boolean moveTo(HierarchicalUri source, HierarchicalUri destination) {
        return fileUtil.moveFile(source.toFile(), destination.toFile());
    }

    public boolean isWritable(HierarchicalUri file) {
        try {
            File f = file.toFile();
            if (file.isTrailingSlash()) {
                // A folder is tested by creating a probe file inside it.
                f = new File(f, ".chkprms");
            }
            // Only a probe file made here is deleted; an existing file is asked, not removed.
            return f.createNewFile() ? f.delete() : f.canWrite();
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public long getFreeSpace(HierarchicalUri file) {
        // A folder not created yet reads 0 free, so the nearest existing parent is asked.
        File f = file.toFile().getAbsoluteFile();
        // getAbsoluteFile gives relative paths parents up to the root, and the loop stops at the
        // root even if nothing along the way exists.
        while (f.getParentFile() != null && !f.exists()) {
            f = f.getParentFile();
        }
        return f.getFreeSpace();
    }

    @Override
    public boolean remove(HierarchicalUri file) {
        return fileUtil.deleteRecursively(file.toFile());
    }
}
