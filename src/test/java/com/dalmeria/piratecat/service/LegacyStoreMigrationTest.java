/*
 * Builds one torrent in the older per-hash file layout, plus one broken entry, in a temp folder.
 * It runs TorrentService's private restoreTorrents on the folder through reflection, with a fresh
 * SqliteTorrentStore. The checks confirm that only the good torrent arrives, with its state, path,
 * bitfield and relocation, and that the folder ends up empty.
 */
package com.dalmeria.piratecat.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.storage.SqliteTorrentStore;
import com.google.common.collect.ImmutableList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.BitSet;

/**
 * TorrentService.restoreTorrents moves torrents of the older file store (TorrentStorage's layout:
 * .torrent, .stat, .pieces, .relocations per info hash) into the SQLite store.
 */
@RunWith(RobolectricTestRunner.class)
public class LegacyStoreMigrationTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private void write(String name, String text) throws Exception {
        Files.write(new File(tmp.getRoot(), name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void legacyTorrentEndsUpInSqliteAndFilesAreGone() throws Exception {
        // 40 bytes in 16-byte pieces is 3 pieces (16 + 16 + 8), so pieces needs 3 × 20 = 60 hash
        // bytes. Their content does not matter for this test.
        String body = "d4:infod6:lengthi40e4:name1:a12:piece lengthi16e6:pieces60:" + "x".repeat(60) + "ee";
        Torrent torrent = new TorrentParser().parse(ByteBuffer.wrap(body.getBytes(StandardCharsets.ISO_8859_1)), null);
        String hash = torrent.getInfoHashString();
        write(hash + ".torrent", body);
        write(hash + ".stat", "path=/sdcard/Download\nstate=SEEDING\nsequentialDownload=false\ndownloadFiles=1\n");
        write(hash + ".pieces", "\u00a0"); // pieces 0 and 2, most significant bit first
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(tmp.getRoot(), hash + ".relocations")))) {
            out.writeInt(0); // file
            out.writeInt(1); // piece
            out.writeInt(0); // slot
        }
        // A torrent the store cannot read is skipped without stopping the others.
        String bad = "ab".repeat(20);
        write(bad + ".torrent", body);
        write(bad + ".stat", "path=/sdcard/Download\nstate=NO_SUCH_STATE\n");

        TorrentService service = Robolectric.buildService(TorrentService.class).get();
        SqliteTorrentStore store = new SqliteTorrentStore(service);
        // restoreTorrents is private, hence the reflection. invoke wraps any exception it throws,
        // so a failure there still fails the test.
        Method restore = TorrentService.class.getDeclaredMethod("restoreTorrents", SqliteTorrentStore.class, File.class);
        restore.setAccessible(true);
        restore.invoke(service, store, tmp.getRoot());

        // Only the good hash is listed, so the bad entry was skipped without aborting the run.
        assertEquals(ImmutableList.of(hash), store.listKeys());
        TorrentConfig entry = store.getEntry(hash);
        assertEquals(TorrentState.SEEDING, entry.getState());
        assertEquals(HierarchicalUri.fromFile(new File("/sdcard/Download")), entry.getDownloadPath());
        assertEquals(hash, store.getTorrent(hash).getInfoHashString());
        BitSet pieces = new BitSet();
        pieces.set(0);
        pieces.set(2);
        assertEquals(pieces, store.getBitfield(hash));
        // The ints were written as file 0, piece 1, slot 0, so looking up (0, 1) must give slot 0.
        assertEquals(Integer.valueOf(0), store.getRelocations(hash).get(0, 1));
        // An empty folder shows that every legacy file was deleted, including the skipped entry's
        // files.
        assertArrayEquals(new String[0], tmp.getRoot().list());
    }
}
