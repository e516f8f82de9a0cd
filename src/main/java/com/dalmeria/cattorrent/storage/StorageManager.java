/*
 * Gives the app one entry point to storage. It picks a backend at construction from what
 * StorageSupport reports and forwards most calls to that backend. Its list of roots puts the
 * public Downloads, Pictures, Movies and Music folders that exist first, then the saved
 * favourites, then the backend's own roots. The static toRemoteLocation uses that same root list
 * to map a plain path onto the "remote_sdcard_uri" preference.
 */
package com.dalmeria.cattorrent.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import androidx.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.ImmutableList;
import com.dalmeria.cattorrent.util.StorageSupport;
import androidx.documentfile.provider.DocumentFile;
import com.dalmeria.piratecat.App;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.List;

public class StorageManager implements FileAccessor {

    private final StorageBackend backend;
    private final Context context;

    /**
     * Maps a local path to the remote SD card URI when it lies under an enabled root,
     * otherwise returns the plain file location.
     */
    public static HierarchicalUri toRemoteLocation(String path, Context context) throws URISyntaxException {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final String remoteUriStr = sp.getString("remote_sdcard_uri", null);

        final List<StorageRoot> allRoots = App.getInstance().getStorage().getRoots();

        StorageRoot remoteRoot = null;
        String remoteUriAppendix = "";

        final File file = new File(path);

        // Roots are checked in getRoots order, disabled roots are skipped, and the first match
        // wins.
        for (StorageRoot root : allRoots) {
            final String location = root.getLocation().getPath();
            if (!root.isEnabled()) {
                continue;
            }
            // Inside the root only at a folder boundary, so "/mnt/sd" is no prefix of "/mnt/sd2".
            if (path.startsWith(location) && (location.endsWith("/") || path.startsWith("/", location.length()))) {
                remoteRoot = root;
                // For root "/mnt/sd" and path "/mnt/sd/Movies/a.mkv", the appendix is
                // "/Movies/a.mkv", which is later added to the remote URI.
                remoteUriAppendix = path.substring(root.getLocation().getPath().length());
                break;
            }

            // This catches the path naming the root itself, such as "/mnt/sd" against "/mnt/sd/",
            // which the prefix test misses or leaves with nothing after the root. The appendix
            // then stays empty.
            if (file.equals(new File(location))) {
                remoteRoot = root;
                break;
            }
        }

        final HierarchicalUri newUri;
        // Without a stored remote URI or a matching root, the path is kept as a plain file
        // location.
        if (remoteRoot == null || remoteUriStr == null) {
            newUri = HierarchicalUri.fromFile(file);
        } else {
            // The appendix is joined to the stored URI as text. If the result fails to parse,
            // URISyntaxException goes to the caller.
            newUri = HierarchicalUri.parse(remoteUriStr + remoteUriAppendix);
            System.out.println("newUri = " + newUri);
        }
        return newUri;
    }

    public HierarchicalUri chooseLocation(Activity activity, HierarchicalUri hierarchicalUri) {
        return backend.chooseLocation(activity, hierarchicalUri);
    }

    @Override
    public FileChannel openChannel(HierarchicalUri location) throws IOException {
        return backend.openChannel(location);
    }

    /**
     * A default folder is kept only if it exists as a directory. All defaults are built before the
     * loop, so a parse failure logs the error and drops every default, while favourites and
     * backend roots are still added.
     */
    public List<StorageRoot> getRoots() {
        ImmutableList.Builder<StorageRoot> builder = ImmutableList.builder();
        try {
            final Iterator<StorageRoot> defaultRoots = ImmutableList.of(
                    new StorageRoot("Downloads", HierarchicalUri.fromFile( Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))),
                    new StorageRoot("Pictures", HierarchicalUri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))),
                    new StorageRoot("Movies", HierarchicalUri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES))),
                    new StorageRoot("Music", HierarchicalUri.fromFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)))).iterator();

            while (defaultRoots.hasNext()) {
                final StorageRoot defaultRoot = defaultRoots.next();
                final DocumentFile documentFile = DocumentFile.fromFile(defaultRoot.getLocation().toFile());
                if (documentFile.isDirectory()) {
                    builder.add(defaultRoot);
                }
            }
        } catch (URISyntaxException e) {
            Crashlytics.logException(e);
        }

        // Favourites are read again from preferences on each call, so the list reflects the latest
        // saved changes.
        return builder.addAll(new FavouriteRoots(context).getFavourites())
                .addAll(backend.getRoots())
                .build();
    }

    public List<HierarchicalUri> listFiles(HierarchicalUri location, StorageBackend.EntryFilter filter) {
        return backend.listFiles(location, filter);
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent, HierarchicalUri locationHint) {
        return backend.onActivityResult(activity, requestCode, resultCode, intent, locationHint);
    }

    @Override
    public boolean moveTo(HierarchicalUri from, HierarchicalUri to) throws IOException {
        return backend.moveFile(from, to);
    }

    /**
     * A null location counts as unreadable without asking the backend.
     */
    public boolean isReadable(HierarchicalUri uri) {
        if (uri == null) {
            return false;
        }
        return backend.isReadable(uri);
    }

    @Override
    public long getFreeSpace(HierarchicalUri location) {
        return backend.getFreeSpace(location);
    }

    @Override
    public boolean remove(HierarchicalUri location) throws IOException {
        return backend.delete(location);
    }

    public Uri toUri(HierarchicalUri uri) throws IOException {
        return backend.toUri(uri);
    }

    /**
     * Volume storage is tried first, then document storage. StorageVolumes is used when
     * StorageSupport reports neither, so the backend is always set.
     */
    public StorageManager(Context context) {
        this.context = context;
        if (StorageSupport.isVolumeStorageSupported()) {
            backend = new VolumeStorage(context);
        } else if (StorageSupport.isDocumentStorageSupported()) {
            backend = new DocumentStorage(context);
        } else {
            backend = new StorageVolumes(context);
        }
    }

}
