/*
 * Storage backend over plain device files. getRoots makes one root per storage volume from
 * getExternalFilesDirs, cutting each path back to the top of its volume. Free space, channels,
 * moves and deletes go through the LocalFileAccessor, while listing reads directories directly.
 * Location picking, URI conversion and activity results return null or false here.
 */
package com.dalmeria.cattorrent.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

class StorageVolumes implements StorageBackend {
    private final LocalFileAccessor fileStore;
    private final Context context;

    StorageVolumes(Context context) {
        this.fileStore = new LocalFileAccessor();
        this.context = context;
    }

    @Override
    public HierarchicalUri chooseLocation(Activity activity, HierarchicalUri selection) {
        return null;
    }

    @Override
    public boolean isReadable(HierarchicalUri uri) {
        return fileStore.isWritable(uri);
    }

    @Override
    public long getFreeSpace(HierarchicalUri uri) {
        return fileStore.getFreeSpace(uri);
    }

    @Override
    public FileChannel openChannel(HierarchicalUri uri) throws IOException {
        return fileStore.openChannel(uri);
    }

    @Override
    public List<StorageRoot> getRoots() {
        List<StorageRoot> roots = new ArrayList<>();
        // Copied into a LinkedList because Arrays.asList is fixed-size, and remove(0) below would
        // throw UnsupportedOperationException on it.
        List<File> cachesList = new LinkedList<>(
                Arrays.asList(ContextCompat.getExternalFilesDirs(context, null))
        );
        int i = 0;
        if (!cachesList.isEmpty()) {
            // The first entry is the primary external storage; it becomes the root labelled
            // "Other", with a false first flag, unlike the volumes below.
            File internalCache = cachesList.remove(0);
            // getExternalFilesDirs may return null entries
            if (internalCache != null) {
                String path = stripAndroidDataPath(internalCache.getAbsolutePath());
                try {
                    HierarchicalUri internal = HierarchicalUri.fromFile(new File(path));
                    roots.add(new StorageRoot("Other", internal, false, true, true));
                } catch (URISyntaxException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        for (File externalPath : cachesList) {
            if (externalPath == null) continue;
            String path = stripAndroidDataPath(externalPath.getAbsolutePath());
            try {
                // Numbering starts at 0 and advances only for non-null entries, so two volumes
                // give "SDCard #0" and "SDCard #1"; the number is taken before fromFile runs, so a
                // failed conversion still uses one up.
                String label = "SDCard #" + i++;
                HierarchicalUri external = HierarchicalUri.fromFile(new File(path));
                roots.add(new StorageRoot(label, external, true, true, true));
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return roots;
    }

    private String stripAndroidDataPath(String path) {
        // Cuts at the last "/Android/data", so "/storage/emulated/0/Android/data/pkg/files"
        // becomes "/storage/emulated/0"; a path with no match, or one where the match is at index
        // 0, is returned unchanged.
        int index = path.lastIndexOf("/Android/data");
        if (index > 0) {
            return path.substring(0, index);
        } else {
            return path;
        }
    }

    @Override
    public List<HierarchicalUri> listFiles(HierarchicalUri uri, EntryFilter filter) {
        File[] files = uri.toFile().listFiles();
        // File.listFiles gives null when the path is not a directory or cannot be read, and that
        // yields an empty list.
        if (files == null) return ImmutableList.of();
        ImmutableList.Builder<HierarchicalUri> builder = ImmutableList.builder();
        for (File file : files) {
            // The filter sees only whether the entry is a directory and its extension, which Guava
            // returns as an empty string when the name has none.
            if (filter.accept(file.isDirectory(), Files.getFileExtension(file.getAbsolutePath()))) {
                try {
                    // Entries whose path cannot become a HierarchicalUri are left out.
                    builder.add(HierarchicalUri.fromFile(file));
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
        return builder.build();
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HierarchicalUri destination) {
        return false;
    }

    @Override
    public Uri toUri(HierarchicalUri uri) throws IOException {
        return null;
    }

    @Override
    public boolean moveFile(HierarchicalUri source, HierarchicalUri target) {
        return fileStore.moveTo(source, target);
    }

    @Override
    public boolean delete(HierarchicalUri uri) throws IOException {
        return fileStore.remove(uri);
    }
}
