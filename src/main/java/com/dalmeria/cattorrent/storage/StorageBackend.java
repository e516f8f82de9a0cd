package com.dalmeria.cattorrent.storage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

public interface StorageBackend {

    HierarchicalUri chooseLocation(Activity activity, HierarchicalUri existingLocation);

    /**
     * Open a channel for this location.
     *
     * @param location the location on storage
     * @return the channel of this location.
     * @throws IOException when unable to open
     */
    FileChannel openChannel(HierarchicalUri location) throws IOException;

    List<StorageRoot> getRoots();

    /**
     * List the files in a given directory.
     *
     * @param uri    to look in
     * @param filter for files
     * @return the list of files.
     */
    List<HierarchicalUri> listFiles(HierarchicalUri uri, EntryFilter filter);

    boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent, HierarchicalUri locationHint);

    boolean moveFile(HierarchicalUri from, HierarchicalUri to) throws IOException;

    /**
     * Check if a file is readable.
     *
     * @param uri the file uri.
     * @return true if the file is readable.
     */
    boolean isReadable(HierarchicalUri uri);

    /**
     * Get the free space of the volume the given directory is on.
     *
     * @param uri the directory
     * @return the size in bytes.
     */
    long getFreeSpace(HierarchicalUri uri);

    /**
     * Return the URI corresponding to the given location.
     */
    Uri toUri(HierarchicalUri uri) throws IOException;

    /**
     * Deletes a file at given location.
     */
    boolean delete(HierarchicalUri uri) throws IOException;

    /**
     * Filter for files.
     */
    interface EntryFilter {
        /**
         * @param directory if the file is a directory
         * @param name      the file name
         * @return true to accept the file.
         */
        boolean accept(boolean directory, String name);
    }

}
