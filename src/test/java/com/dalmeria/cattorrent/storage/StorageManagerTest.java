/*
 * Checks the storage layer under Robolectric through the app's shared StorageManager. It lists the
 * named roots, opens read/write channels on file locations, and reports readability and free
 * space. It also moves a folder tree and a single file across file systems. HierarchicalUri is
 * checked for file and URI round trips, the parent of a root-level path, and query comparison.
 * Favourites added through FavouriteRoots must then show up among the StorageManager's roots, so
 * both read the same stored list.
 */
package com.dalmeria.cattorrent.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalmeria.cattorrent.io.FileOperations;
import com.dalmeria.piratecat.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    @Test
    public void listsRootsAndOpensFileLocations() throws Exception {
        StorageManager storage = App.getInstance().getStorage();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        List<String> names = new ArrayList<>();
        for (StorageRoot root : storage.getRoots()) {
            names.add(root.getName());
        }
        // The message is the list itself, so a failure shows which root names were present.
        assertTrue(names.toString(), names.contains("Downloads") && names.contains("Other"));

        // Folder t does not exist yet, so this test expects openChannel to create it; otherwise
        // the write below would throw.
        HierarchicalUri file = HierarchicalUri.fromFile(new File(downloads, "t/a.bin"));
        try (FileChannel channel = storage.openChannel(file)) {
            // Writing three bytes at position 5 fills positions 5, 6 and 7 and grows the file to 8
            // bytes with zeros at 0 to 4. That is why the full read returns 8 and index 7 holds
            // the 3.
            channel.write(ByteBuffer.wrap(new byte[]{1, 2, 3}), 5);
        }
        ByteBuffer read = ByteBuffer.allocate(8);
        try (FileChannel channel = storage.openChannel(file)) {
            assertEquals(8, channel.read(read, 0));
        }
        assertEquals(3, read.get(7));
        // The file was just created, so isReadable must report it without truncating or rewriting
        // it.
        assertTrue(storage.isReadable(file));
        // The probe leaves an existing file alone.
        assertEquals(8, file.toFile().length());
        // 64 << 20 is 64 MiB. The location is a folder "new/" that does not exist, so free space
        // must be found for a path not yet created.
        assertTrue(storage.getFreeSpace(HierarchicalUri.fromFile(new File(downloads, "new/"))) > 64 << 20);
    }

    @Test
    public void locationsKeepPlusSignsPortsQueriesAndTheRoot() throws Exception {
        File plus = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a+b.bin");
        // A '+' in the file name must survive the round trip, not turn into a space as in form
        // encoding.
        assertEquals(plus, HierarchicalUri.fromFile(plus).toFile());
        // "file:/a" sits directly under the file system root, so its parent must be "/" itself
        // rather than null or an empty path.
        assertEquals(new File("/"), HierarchicalUri.parse("file:/a").getParent().toFile());
        assertEquals("/", HierarchicalUri.parse("file:/").getPath());
        // User info and port must both be kept when converting back to java.net.URI.
        assertEquals(URI.create("http://me@host:8080/a/b"), HierarchicalUri.parse("http://me@host:8080/a/b").toUri());
        // For the two queries to compare equal, a repeated key keeps only its last value (b=2), a
        // bare key equals an empty value (a=), key order does not count, and the escaped %26 stays
        // inside c's value instead of splitting it.
        assertEquals(HierarchicalUri.parse("http://host/p?b=2&a=&c=x%26y"), HierarchicalUri.parse("http://host/p?a&b=1&b=2&c=x%26y"));
    }

    @Test
    public void favouritesTakeAnyNameAndTheLatestFolderOfOneName() throws Exception {
        // A separate FavouriteRoots instance is used for writing, while the roots are read back
        // below through the app's StorageManager.
        FavouriteRoots favourites = new FavouriteRoots(App.getInstance());
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        HierarchicalUri films = HierarchicalUri.fromFile(new File(downloads, "films"));
        HierarchicalUri music = HierarchicalUri.fromFile(new File(downloads, "a;b"));
        // A name containing "=>" and a folder name containing ';' check that such characters are
        // stored and listed as given.
        favourites.addFavourite("Films => new", films);
        favourites.addFavourite("Music", films);
        // Adding "Music" a second time is expected to replace its folder, so the lookup below
        // returns music, not films.
        favourites.addFavourite("Music", music);
        List<String> names = new ArrayList<>();
        for (StorageRoot root : App.getInstance().getStorage().getRoots()) {
            names.add(root.getName());
        }
        assertTrue(names.toString(), names.contains("Films => new") && names.contains("Music"));
        assertEquals(music, favourites.getFavourites().stream()
                .filter(root -> root.getName().equals("Music")).findFirst().get().getLocation());
    }

    @Test
    public void movesFolderWithSubfolderAndFileToAnotherVolume() throws Exception {
        // /dev/shm is another file system, so the rename fails and the folder is copied.
        File other = new File("/dev/shm", "move" + System.nanoTime());
        assertTrue(other.mkdir());
        File from = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "m/t");
        new File(from, "sub").mkdirs();
        Files.write(new File(from, "sub/b").toPath(), new byte[]{1});
        Files.write(new File(from, "a").toPath(), new byte[]{2});
        try {
            // moveTo returns true on success; afterwards the nested file and the top-level file
            // are both at the target and the source folder is gone.
            assertTrue(App.getInstance().getStorage().moveTo(HierarchicalUri.fromFile(from),
                    HierarchicalUri.fromFile(new File(other, "t"))));
            assertTrue(new File(other, "t/sub/b").exists() && new File(other, "t/a").exists() && !from.exists());
            // So does a single file.
            assertTrue(App.getInstance().getStorage().moveTo(HierarchicalUri.fromFile(new File(other, "t/a")),
                    HierarchicalUri.fromFile(new File(from.getParentFile(), "a"))));
            assertTrue(new File(from.getParentFile(), "a").exists() && !new File(other, "t/a").exists());
        } finally {
            // The folder on the other file system is removed even when an assertion fails, since
            // its name is unique per run and would otherwise accumulate.
            new FileOperations().deleteRecursively(other);
        }
    }
}
