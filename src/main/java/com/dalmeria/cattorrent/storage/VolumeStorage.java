/*
 * Storage backend for newer Android versions that lists roots from StorageManager volumes and asks
 * for access through a volume's access intent. Every other operation is forwarded to a
 * DocumentStorage built with its own RemoteRoots, so local paths and tree URIs are handled exactly
 * as there. Permission results use request code 42, matching the intent started by chooseLocation.
 */
package com.dalmeria.cattorrent.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.List;

@TargetApi(Build.VERSION_CODES.N)
class VolumeStorage implements StorageBackend {
    private final Context context;
    private final DocumentStorage documentStorage;

    VolumeStorage(Context context) {
        this.context = context;
        RemoteRoots remoteRoots = new RemoteRoots(context);
        // The RemoteRoots is created here and passed in; this class never adds to it.
        documentStorage = new DocumentStorage(context, remoteRoots);
    }

    /**
     * Returns the first volume whose path, read through the reflectively called getPathFile, is a
     * string prefix of the file's absolute path, e.g. "/storage/V/dl" matches a volume at
     * "/storage/V". A reflection failure is logged and yields null, as does no match.
     */
    private StorageVolume findVolume(StorageManager storageManager, File file) {
        List<StorageVolume> storageVolumes = Preconditions.checkNotNull(storageManager).getStorageVolumes();

        Method method;
        try {
            method = StorageVolume.class.getMethod("getPathFile");
            for (StorageVolume storageVolume : storageVolumes) {
                File volumeFile = (File) method.invoke(storageVolume);
                if (file.getAbsolutePath().startsWith(volumeFile.getAbsolutePath())) {
                    return storageVolume;
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    @Override
    public HierarchicalUri chooseLocation(Activity currentActivity, HierarchicalUri location) {
        //call chooser

        try {

            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

            StorageVolume storageVolume = findVolume(storageManager, location.toFile());
            if (storageVolume != null) {
                Intent intent = storageVolume.createAccessIntent(null);
                currentActivity.startActivityForResult(intent, 42);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
        return null;
    }

    @Override
    public FileChannel openChannel(HierarchicalUri location) throws IOException {
        return documentStorage.openChannel(location);
    }

    @Override
    public List<StorageRoot> getRoots() {
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        ImmutableList.Builder<StorageRoot> builder = ImmutableList.builder();
        List<StorageVolume> volumes = Preconditions.checkNotNull(storageManager).getStorageVolumes();
        Method method;
        try {
            method = StorageVolume.class.getMethod("getPathFile");
            for (StorageVolume volume : volumes) {
                builder.add(new StorageRoot(volume.getDescription(context), HierarchicalUri.fromFile((File) method.invoke(volume)), !volume.isPrimary(), true, true));
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            Crashlytics.logException(e);
        } catch (URISyntaxException e) {
            Crashlytics.logException(e);
        }
        return builder.build();
    }

    @Override
    public List<HierarchicalUri> listFiles(HierarchicalUri location, EntryFilter filter) {
        return documentStorage.listFiles(location, filter);
    }

    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent, HierarchicalUri location) {
        if (requestCode != 42) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        if (intent == null) {
            return false;
        }
        if (intent.getData() == null) {
            return false;
        }
        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        context.getContentResolver().takePersistableUriPermission(intent.getData(), takeFlags);
        return true;
    }

    @Override
    public boolean moveFile(HierarchicalUri from, HierarchicalUri to) throws IOException {
        return documentStorage.moveFile(from, to);
    }

    @Override
    public boolean delete(HierarchicalUri location) throws IOException {
        return documentStorage.delete(location);
    }

    @Override
    public boolean isReadable(HierarchicalUri location) {
        return documentStorage.isReadable(location);
    }

    @Override
    public long getFreeSpace(HierarchicalUri location) {
        return documentStorage.getFreeSpace(location);
    }

    @Override
    public Uri toUri(HierarchicalUri location) throws IOException {
        return documentStorage.toUri(location);
    }
}
