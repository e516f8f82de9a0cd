/*
 * Tests PieceFileStorage writing and reading pieces of a two-file torrent, and LocalFileAccessor
 * moving a download folder. setUp parses an in-memory torrent and builds one map per file, from
 * piece index to PieceToFileMapping. storage(index, pieces) wraps one file with its map, so a
 * piece spanning both files is written once through each file's storage. read fetches a whole
 * 16-byte piece back.
 */
package com.dalmeria.cattorrent.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalmeria.cattorrent.files.FileTree;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.common.model.PieceToFileMapping;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.stats.TorrentStatistics;
import com.google.common.eventbus.EventBus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Files "a" (24 bytes) and "b" (200 bytes) with 16-byte pieces: piece 1 spans both, b holds pieces
 * 1 (from byte 8 of the piece) to 13.
 */
public class PieceFileStorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Torrent torrent;
    private TorrentStatistics stats;
    private final Map<Integer, PieceToFileMapping> piecesA = new HashMap<>();
    private final Map<Integer, PieceToFileMapping> piecesB = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // 224 bytes in 16-byte pieces make 14 pieces. So "pieces" holds 14 × 20 = 280 bytes.
        String t = "d4:infod5:filesld6:lengthi24e4:pathl1:aeed6:lengthi200e4:pathl1:beee"
                + "4:name1:t12:piece lengthi16e6:pieces280:" + "x".repeat(280) + "ee";
        torrent = new TorrentParser().parse(ByteBuffer.wrap(t.getBytes(StandardCharsets.ISO_8859_1)), null);
        // The download folder does not exist yet; its free space must not read as 0.
        HierarchicalUri downloads = HierarchicalUri.fromFile(new File(tmp.getRoot(), "dl"));
        // 224 is the combined length of a and b.
        stats = new TorrentStatistics(torrent, TorrentState.DOWNLOADING, downloads, 0, 224, false, new LocalFileAccessor());
        piecesA.put(0, new PieceToFileMapping(0, 0, 0, 16, 16));
        // Values read as piece, offset in piece, offset in file, length, piece length. Piece 1
        // puts its first 8 bytes at a's bytes 16 to 23.
        piecesA.put(1, new PieceToFileMapping(1, 0, 16, 8, 16));
        // The second half of piece 1 (from piece offset 8) goes to b's bytes 0 to 7.
        piecesB.put(1, new PieceToFileMapping(1, 8, 0, 8, 16));
        for (int i = 2; i <= 13; i++) {
            // File offset 8 + 16 × (i − 2). Piece 13 starts at 8 + 176 = 184, and its 16 bytes end
            // exactly at b's 200.
            piecesB.put(i, new PieceToFileMapping(i, 0, 8 + 16 * (i - 2), 16, 16));
        }
    }

    private PieceFileStorage storage(int index, Map<Integer, PieceToFileMapping> pieces) {
        // getFile(index) picks the file by position in the torrent: 0 is a, 1 is b.
        return new PieceFileStorage(index, pieces, new FileTree(torrent.getInfo()).getFile(index), stats, false,
                new HashMap<>(), torrent, new EventBus(), new LocalFileAccessor());
    }

    private static ByteBuffer bytes(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
    }

    private static String read(PieceStorage storage, int piece) throws Exception {
        // Sized to one piece, so read fills the whole array from piece offset 0.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        storage.read(piece, 0, buffer);
        return new String(buffer.array(), StandardCharsets.US_ASCII);
    }

    @Test
    public void blocksOfSpanningPieceLandInBothFiles() throws Exception {
        PieceFileStorage a = storage(0, piecesA), b = storage(1, piecesB);
        for (PieceFileStorage s : Arrays.asList(a, b)) {
            // Both storages get the same two blocks. Each keeps only the part its map assigns to
            // its file.
            s.write(1, 0, bytes("ABCDEFGH"));
            s.write(1, 8, bytes("IJKLMNOP"));
            // Called before the files are read straight from disk.
            s.release(-1);
        }
        byte[] fileA = Files.readAllBytes(a.getFile().toFile().toPath());
        byte[] fileB = Files.readAllBytes(b.getFile().toFile().toPath());
        // Only piece 1 was written, at a's offset 16 for 8 bytes, so a ends at byte 24. Bytes 0 to
        // 15 were never written.
        assertEquals(24, fileA.length);
        assertEquals("ABCDEFGH", new String(fileA, 16, 8, StandardCharsets.US_ASCII));
        assertEquals("IJKLMNOP", new String(fileB, 0, 8, StandardCharsets.US_ASCII));
    }

    @Test
    public void relocatedPieceReadsBack() throws Exception {
        PieceFileStorage b = storage(1, piecesB);
        // Piece 13 belongs at offset 184 of b.
        b.write(13, 0, bytes("last piece data!"));
        // Parked in slot 6 (bytes 72-87) instead of growing the file to 200 bytes.
        assertEquals(88, b.getFile().toFile().length());
        // Slot 6 gets its own piece; the parked one moves on.
        b.write(6, 0, bytes("sixth piece data"));
        b.release(-1);
        assertEquals("last piece data!", read(b, 13));
        assertEquals("sixth piece data", read(b, 6));
    }

    @Test
    public void moveIntoFolderWithOtherDataKeepsItAndEmptyFolders() throws Exception {
        // Source and target folders share the name t.
        File from = tmp.newFolder("from", "t"), to = tmp.newFolder("to", "t");
        Files.write(new File(from, "a").toPath(), new byte[]{1, 2, 3});
        new File(from, "empty").mkdir();
        Files.write(new File(to, "keep").toPath(), new byte[]{4});
        LocalFileAccessor files = new LocalFileAccessor();
        // The target is not empty, so the rename fails and the files are copied.
        assertTrue(files.moveTo(HierarchicalUri.fromFile(from), HierarchicalUri.fromFile(to)));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(to, "a").toPath()));
        // The empty folder is carried over, the target's own file stays, and the source is gone.
        assertTrue(new File(to, "empty").isDirectory() && new File(to, "keep").exists() && !from.exists());
        // A file cannot replace the folder "empty": the move fails and keeps both sides.
        Files.write(tmp.newFolder("from2", "t").toPath().resolve("empty"), new byte[]{5});
        assertFalse(files.moveTo(HierarchicalUri.fromFile(new File(tmp.getRoot(), "from2/t")), HierarchicalUri.fromFile(to)));
        // On failure neither side loses data: the target keeps its files and the source file
        // stays.
        assertTrue(new File(to, "keep").exists() && new File(to, "a").exists() && new File(tmp.getRoot(), "from2/t/empty").exists());
    }
}
