package com.dalmeria.cattorrent.storage3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.dalmeria.cattorrent.piece2.HierarchicalUri;
import com.dalmeria.piratecat.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageManager2Test {

    @Test
    public void listsRootsAndOpensFileLocations() throws Exception {
        StorageManager2 storage = App.getInstance().getStorage();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        List<String> names = new ArrayList<>();
        for (StorageRoot root : storage.getRoots()) {
            names.add(root.getName());
        }
        assertTrue(names.toString(), names.contains("Downloads") && names.contains("Other"));

        HierarchicalUri file = HierarchicalUri.fromFile(new File(downloads, "t/a.bin"));
        try (FileChannel channel = storage.openChannel(file)) {
            channel.write(ByteBuffer.wrap(new byte[]{1, 2, 3}), 5);
        }
        ByteBuffer read = ByteBuffer.allocate(8);
        try (FileChannel channel = storage.openChannel(file)) {
            assertEquals(8, channel.read(read, 0));
        }
        assertEquals(3, read.get(7));
        assertTrue(storage.isReadable(file));
        // The probe leaves an existing file alone.
        assertEquals(8, file.toFile().length());
        assertTrue(storage.getFreeSpace(HierarchicalUri.fromFile(new File(downloads, "new/"))) > 64 << 20);
    }
}
