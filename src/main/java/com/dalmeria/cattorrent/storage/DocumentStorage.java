/*
 * Implements the storage backend over two kinds of location: file-scheme paths, handled with
 * java.io.File and the LocalFileAccessor helper, and Storage Access Framework tree URIs, handled
 * through DocumentFile and the content resolver. Most tree-URI operations go through
 * resolveDocument, which walks the path one segment at a time from a root built from the first two
 * segments and can create missing parts. Access to a volume comes from a dialog that launches the
 * tree picker; onActivityResult persists the grant and records it in uriStore, where
 * chooseLocation later looks it up. Moves try a rename first and fall back to copy-then-delete.
 */
package com.dalmeria.cattorrent.storage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AlertDialog;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStatVfs;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.io.Files;
import com.dalmeria.cattorrent.channel.ChannelFactory;
import com.dalmeria.cattorrent.channel.NioChannelFactory;
import com.dalmeria.cattorrent.channel.SunChannelFactory;
import com.dalmeria.cattorrent.util.ThemeUtils;
import androidx.documentfile.provider.DocumentFile;
import com.dalmeria.piratecat.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class DocumentStorage implements StorageBackend {
    private final Context context;
    /**
     * Handles every operation whose location has the "file" scheme.
     */
    private LocalFileAccessor fileHelper = new LocalFileAccessor();
    /**
     * Maps a requested location to the tree URI granted for it; written by onActivityResult, read
     * and pruned by chooseLocation.
     */
    private final RemoteRoots uriStore;


    /**
     * Created on first use by openDescriptorChannel; volatile so a factory written by one thread
     * is visible to others.
     */
    private volatile ChannelFactory channelOpener;

    /**
     * Builds its own uriStore from the context.
     */
    DocumentStorage(Context context) {
        this.context = context;
        this.uriStore = new RemoteRoots(context);

    }

    /**
     * Takes an existing uriStore, so another backend can share the same recorded grants.
     */
    DocumentStorage(Context context, RemoteRoots uriStore) {
        this.context = context;
        this.uriStore = uriStore;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private AlertDialog createPermissionDialog(Activity currentActivity) {
        // OK launches the tree picker, whose result comes back through onActivityResult under
        // request code 42; Cancel only dismisses the dialog.
        AlertDialog.Builder builder = ThemeUtils.createAlertBuilder(currentActivity);
        builder.setView(R.layout.sdcard_manual);
        builder.setMessage(context.getString(R.string.sdcard_access_message));
        builder.setPositiveButton(R.string.ok, (dialog, which) -> startTreePicker(currentActivity, dialog, which));
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelDialog(dialog, which));
        return builder.create();

    }


    /**
     * Returns the DocumentFile for uri, walking tree segments from the root. For a missing
     * intermediate segment it creates a directory only when create is true, otherwise throws. A
     * missing last segment becomes a directory when isDirectory and create are both true, fails
     * when isDirectory is true and create is false, and is always created as a new file when
     * isDirectory is false, even with create false. Example: segments [t, v:, a, b] give a root
     * from "/t/v:", then "a" and "b" are looked up beneath it.
     */
    private DocumentFile resolveDocument(HierarchicalUri uri, boolean isDirectory, boolean create) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return DocumentFile.fromFile(uri.toFile());
        }
        List<String> segments = uri.getDecodedSegments();
        // The second segment must end with a colon, which marks the root part of a tree path;
        // anything else is rejected before any lookup.
        if (!segments.get(1).endsWith(":")) {
            //URI Not valid URL.
            throw new IOException("Not valid URL" + uri);
        }
        // Root document URI built from the first two path segments
        DocumentFile documentDir = DocumentFile.fromTreeUri(context, Uri.parse(uri.truncate(2).toString()));
        // Only the segments after the root are walked.
        segments = segments.subList(2, segments.size());
        for (int idx = 0; idx < segments.size(); idx++) {
            String part = segments.get(idx);
            DocumentFile child = documentDir.findFile(part);
            if (child == null) {
                if (idx < segments.size() - 1) {
                    //Create dir
                    if (!create) {
                        throw new IOException("No such file or directory" + uri + " in part " + part);
                    }
                    child = documentDir.createDirectory(part);
                } else {
                    if (isDirectory) {
                        if (create) {
                            child = documentDir.createDirectory(part);
                        } else {
                            child = null;
                        }
                    } else {
                        child = documentDir.createFile("image", part);
                    }
                }
            }
            // A null child, reachable only through the last-segment directory case without create,
            // turns into the exception below.
            documentDir = child;
            if (child == null) {
                throw new IOException("Cannot create " + (isDirectory ? "directory" : "file") + " for " + uri + " in part " + part);
            }

        }
        return documentDir;
    }


    /**
     * Cuts the path at the last "/Android/data", so "/storage/X/Android/data/pkg/files" becomes
     * "/storage/X". An index of 0 is not cut, leaving a path that starts with that text whole.
     */
    private String stripAndroidDataPath(String path) {
        int androidDataIndex = path.lastIndexOf("/Android/data");
        if (androidDataIndex > 0) {
            path = path.substring(0, androidDataIndex);
        }
        return path;
    }

    @Override
    public HierarchicalUri chooseLocation(Activity currentActivity, HierarchicalUri location) {
        HierarchicalUri remote = this.uriStore.getRemote(location);
        if (remote == null) {
            createPermissionDialog(currentActivity).show();
            return null;
        } else {
            if (isReadable(remote)) {
                return remote;
            }
            this.uriStore.removeRemote(location);
            return null;
        }
    }


    @Override
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data, HierarchicalUri location) {

        // 42 is the request code used by startTreePicker; any other code, a cancelled result or
        // missing data is left to the caller by returning false.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            // Persist access permissions.
            final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            // Without taking the persistable permission, access to the tree would not survive
            // beyond the current grant, and later resolveDocument calls could fail with
            // SecurityException.
            context.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            this.uriStore.addRemote(treeUri, location);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean moveFile(HierarchicalUri from, HierarchicalUri to) throws IOException {
        // Looked up as a directory without creation, so a missing tree path throws IOException; a
        // file-scheme path maps straight to a java.io.File document.
        DocumentFile file = resolveDocument(from, true, false);
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            return moveDirectory(from, to);
        } else {
            return moveEntry(from, to);
        }
    }

    /**
     * Turns a raw descriptor into a FileChannel through the lazily chosen factory; every
     * reflection failure is rethrown as IOException with its cause.
     */
    private FileChannel openDescriptorChannel(ParcelFileDescriptor descriptor) throws IOException {
        try {
            if (channelOpener == null) {
                channelOpener = createChannelOpener();
            }
            return channelOpener.openChannel(descriptor);
        } catch (ClassNotFoundException e) {
            throw new IOException("Cannot open new channel", e);
        } catch (NoSuchMethodException e) {
            throw new IOException("Cannot open new channel", e);
        } catch (IllegalAccessException e) {
            throw new IOException("Cannot open new channel", e);
        } catch (InvocationTargetException e) {
            throw new IOException("Cannot open new channel", e);
        }
    }

    @Override
    public FileChannel openChannel(HierarchicalUri location) throws IOException {
        if (isLocalFile(location)) {
            return fileHelper.openChannel(location);
        }
        DocumentFile childByName;

        try {
            childByName = resolveDocument(location, false, true);
        } catch (SecurityException e) {
            throw new IOException(e);
        }
        ParcelFileDescriptor rw = context.getContentResolver().openFileDescriptor(childByName.getUri(), "rw");
        ParcelFileDescriptor openFileDescriptor = Preconditions.checkNotNull(rw,
                "File %s cannot be opened. ContentResolver#openFileDescriptor() returned null", location);
        return openDescriptorChannel(openFileDescriptor);
    }


    /**
     * Recursively move files and folders from one place to another.
     *
     * @param from source file or directory
     * @param to   destination file or directory
     * @return true on success, false on error
     */
    private boolean moveDirectory(HierarchicalUri from, HierarchicalUri to) throws IOException {
        // A failed local rename falls through to the copy only if the target does not already
        // exist.
        if (isLocalFile(from) && isLocalFile(to)) {
            if (from.toFile().renameTo(to.toFile())) {
                return true;
            }
            if (exists(to)) {
                return false;
            }
        }
        // A sibling rename changes only the last segment, so it is tried only when both paths
        // share a parent.
        if (from.getParent().equals(to.getParent())) {
            DocumentFile fileFrom = resolveDocument(from, true, true);
            if (fileFrom.renameTo(to.getLastSegment())) {
                return true;
            }

        }
        // Children are copied recursively, then the source files
        // are deleted (subdirectories are gone already: the recursive call moved them), then the
        // source directory is deleted. Deletion starts only after every copy has succeeded, so a
        // failed copy leaves the source whole.
        if (!createDirectory(to)) {
            return false;
        }
        // acceptAll keeps every child; entries from listFiles carry a trailing slash when they are
        // directories, which the loop below reads.
        List<HierarchicalUri> files = listFiles(from, (isDirectory, name) -> acceptAll(isDirectory, name));

        // listFiles returns an empty list on error, so this null branch is not reached from the
        // code shown.
        if (files == null) {
            return true;
        }
        //now go though files
        for (HierarchicalUri file : files) {
            // The child keeps its name and its directory flag under the new parent.
            HierarchicalUri newFile = to.appendSegment(file.getLastSegment(), file.isTrailingSlash());
            if (file.isTrailingSlash()) {
                if (!moveDirectory(file, newFile)) {
                    return false;
                }
            } else {
                if (!copyFile(file, newFile)) {
                    return false;
                }
            }
        }
        for (HierarchicalUri file : files) {
            if (!file.isTrailingSlash() && !deleteFile(file)) {
                return false;
            }
        }
        if (!deleteDirectory(from)) {
            return false;
        }
        return true;
    }


    /**
     * Copy a file.
     *
     * @param from The file to copy.
     * @param to   The file to copy to.
     * @return true if copying was successful.
     */
    private boolean copyFile(HierarchicalUri from, HierarchicalUri to) {
        // Both streams are opened before any byte is copied; a local side uses java.io, a tree
        // side resolves the document, creating the target file but not the source.
        InputStream in = null;
        OutputStream out = null;
        try {
            if (isLocalFile(from)) {
                in = new FileInputStream(new File(from.toUri()));
            } else {
                in = context.getContentResolver().openInputStream(resolveDocument(from, false, false).getUri());
            }
            if (isLocalFile(to)) {
                out = new FileOutputStream(new File(to.toUri()));
            } else {
                out = context.getContentResolver().openOutputStream(resolveDocument(to, false, true).getUri());
            }
            // A null stream from the resolver is a failed copy, so the caller keeps the source.
            if (out == null || in == null) return false;
            // Copies in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Closed here so a failed flush or commit fails the copy; closing again below is harmless.
            out.close();
        } catch (Exception e) {
            // The two paths are attached as keys before the exception is reported, and the copy
            // counts as failed.
            Crashlytics.setString("from", from.toString());
            Crashlytics.setString("to", to.toString());
            Crashlytics.logException(e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignore) {

                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignore) {

                }
            }
        }
        return true;
    }

    /**
     * Move a file.
     * <p/>
     * The target file may even be on an external SD card.
     *
     * @param from The file to be moved.
     * @param to   The target file.
     * @return true if the file was moved successfully.
     */
    private boolean moveEntry(HierarchicalUri from, HierarchicalUri to) {
        // Plain rename when both are local files; across volumes it fails and the copy follows.
        if (isLocalFile(from) && isLocalFile(to)) {
            File fileFrom = new File(from.toUri());
            File fileTo = new File(to.toUri());

            if (fileFrom.renameTo(fileTo)) {
                return true;
            }
        }

        // Between stores or volumes, the move is a copy followed by a delete. If the delete fails, both
        // copies remain and false is returned.
        if (copyFile(from, to)) {
            return deleteFile(from);
        }


        return false;
    }

    /**
     * A local path that is missing still gets a tree lookup; an IOException from that lookup means
     * not found.
     */
    private boolean exists(HierarchicalUri uri) {
        if (isLocalFile(uri)) {
            if (uri.toFile().exists()) {
                return true;
            }
        }

        try {
            if (resolveDocument(uri, true, false).exists()) {
                return true;
            }
        } catch (IOException e) {
            //ignore. document not found
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For a local path, an existing directory counts as success, an existing plain file as
     * failure, and otherwise only one level is made by mkdir. In a tree, missing parents are
     * created as well.
     */
    private boolean createDirectory(HierarchicalUri location) throws IOException {
        if (isLocalFile(location)) {
            File file = location.toFile();
            if (file.exists()) {
                return file.isDirectory();
            }
            return file.mkdir();
        } else {
            return resolveDocument(location, true, true).exists();
        }

    }

    /**
     * Local directories go to fileHelper.remove; a tree lookup failure reports false.
     */
    private boolean deleteDirectory(HierarchicalUri location) {
        if (isLocalFile(location)) {
            return fileHelper.remove(location);
        }
        try {
            DocumentFile documentFile = resolveDocument(location, true, true);
            return documentFile.delete();
        } catch (IOException e) {
            return false;
        }
    }

    private boolean isLocalFile(HierarchicalUri uri) {
        return "file".equals(uri.getScheme());
    }

    /**
     * Removes one file; a tree lookup error is reported as false rather than thrown.
     */
    private boolean deleteFile(HierarchicalUri location) {
        if (isLocalFile(location)) {
            return new File(location.toUri()).delete();
        } else {
            try {
                return resolveDocument(location, false, false).delete();
            } catch (IOException e) {
                return false;
            }
        }
    }

    @Override
    public List<StorageRoot> getRoots() {
        List<StorageRoot> result = new ArrayList<>();
        File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
        List<File> list = new LinkedList<>(Arrays.asList(externalFilesDirs));
        if (!list.isEmpty()) {
            File mainStorage = list.remove(0);
            if (mainStorage != null) {
                String absolutePath = stripAndroidDataPath(mainStorage.getAbsolutePath());
                try {
                    result.add(new StorageRoot("Other", HierarchicalUri.fromFile(new File(absolutePath)), false, true, true));
                } catch (URISyntaxException e) {
                    Crashlytics.logException(e);
                }
            }
        }
        int idx = 0;
        for (File externalFilesDir : list) {
            if (externalFilesDir != null) {
                String absolutePath = stripAndroidDataPath(externalFilesDir.getAbsolutePath());
                try {
                    result.add(new StorageRoot("SDCard #" + idx++, HierarchicalUri.fromFile(new File(absolutePath)), true, true, true));
                } catch (URISyntaxException e) {
                    Crashlytics.logException(e);
                }
            }

        }
        return result;
    }

    /**
     * Opens the system tree picker; the dialog and button arguments exist only to fit the
     * click-listener shape.
     */
    private static void startTreePicker(Activity activity, DialogInterface dialog, int which) {

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        activity.startActivityForResult(intent, 42);
    }

    /**
     * Filter that keeps every entry, used by moveDirectory to list all children.
     */
    private static boolean acceptAll(boolean isDirectory, String name) {
        return true;
    }

    @Override
    public List<HierarchicalUri> listFiles(HierarchicalUri location, EntryFilter filter) {
        try {
            DocumentFile dir = resolveDocument(location, true, false);
            // Entries with no display name are skipped. The filter sees only the file extension,
            // but the name appended is the raw one.
            ImmutableList.Builder<HierarchicalUri> builder = ImmutableList.builder();
            for (DocumentFile documentFile : dir.listFiles()) {
                String fileName = documentFile.getName();
                if (fileName != null) {
                    if (filter.accept(documentFile.isDirectory(), Files.getFileExtension(fileName))) {
                        builder.add(location.appendSegment(documentFile.getName(), documentFile.isDirectory()));
                    }
                }
            }
            return builder.build();
        } catch (IOException e) {
            Crashlytics.logException(e);
            return ImmutableList.of();
        }
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }



    /**
     * Prefers SunChannelFactory; if building it throws NoSuchMethodException or
     * ClassNotFoundException, the failure is logged and NioChannelFactory is used instead, whose
     * own failures propagate.
     */
    private ChannelFactory createChannelOpener() throws NoSuchMethodException, ClassNotFoundException {

        try {
            return new SunChannelFactory();
        } catch (NoSuchMethodException | ClassNotFoundException e ) {
            Crashlytics.log("No harm, Doing fallback to NioUtils");
            Crashlytics.logException(e);
            return new NioChannelFactory();
        }

    }

    @Override
    public boolean delete(HierarchicalUri location) throws IOException {
        if (isLocalFile(location)) {
            return fileHelper.remove(location);
        }
        boolean result = true;
        // A null child array skips straight to deleting the directory.
        DocumentFile[] children = resolveDocument(location, true, false).listFiles();
        if (children != null) {
            result = true;
            for (DocumentFile child : children) {
                if (!child.isDirectory()) {
                    result &= deleteFile(location.appendSegment(child.getName(), false));
                } else {
                    result &= delete(location.appendSegment(child.getName(), true));
                }
            }
        }
        return deleteDirectory(location) & result;
    }

    @Override
    public boolean isReadable(HierarchicalUri location) {
        if (isLocalFile(location) && fileHelper.isWritable(location)) {
            return true;
        }
        // Probe access by creating and removing a check file.
        location = location.appendSegment(".chkfile", false);

        DocumentFile childByName;
        try {
            childByName = resolveDocument(location, false, false);
        } catch (Exception e) {
            return false;
        }

        if (childByName == null) {
            Crashlytics.logException(new Exception("Document is null for " + location));
            return false;
        }
        boolean result = childByName.canRead();
        childByName.delete();
        return result;
    }

    @Override
    public long getFreeSpace(HierarchicalUri location) {
        if (isLocalFile(location)) {
            // For local paths, the free space comes from fileHelper.getFreeSpace.
            return fileHelper.getFreeSpace(location);
        }
        // The location string is parsed as a tree URI directly, without resolveDocument.
        DocumentFile documentFile = DocumentFile.fromTreeUri(this.context, Uri.parse(location.toString()));
        try (
                ParcelFileDescriptor parcelableFd = context.getContentResolver().openFileDescriptor(documentFile.getUri(), "r")) {
            assert parcelableFd != null;
            StructStatVfs vfs = Os.fstatvfs(parcelableFd.getFileDescriptor());
            // Free bytes are available blocks times block size, so 1000 blocks of 4096 bytes give
            // 4,096,000.
            return vfs.f_bavail * vfs.f_bsize;
        } catch (ErrnoException e) {
            Crashlytics.logException(e);
        } catch (FileNotFoundException e) {
            Crashlytics.logException(e);
        } catch (IOException e) {
            Crashlytics.logException(e);
        }
        // Every failure reports 0 free bytes.
        return 0;
    }

    @Override
    public Uri toUri(HierarchicalUri location) throws IOException {
        return resolveDocument(location, false, false).getUri();
    }
}
