/*
 * Tests that SqliteTorrentStore keeps entries, order, torrents, bitfields and relocations in
 * Robolectric's application context. A second instance, opened after close on the same context,
 * must see what the first wrote. The second test shows that clearPieces drops only the bitfield,
 * while discard removes the whole torrent. torrent(name) builds a tiny single-file torrent, and
 * bits builds BitSets from indexes.
 */
package com.dalmeria.cattorrent.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

@RunWith(RobolectricTestRunner.class)
public class SqliteTorrentStoreTest {

    static Torrent torrent(String name) throws Exception {
        // 20 bytes in 16-byte pieces make 2 pieces, so there are 40 bytes of hashes. Only the name
        // differs, so two names give two different info hashes.
        String t = "d4:infod6:lengthi20e4:name1:" + name + "12:piece lengthi16e6:pieces40:" + "x".repeat(40) + "ee";
        return new TorrentParser().parse(ByteBuffer.wrap(t.getBytes(StandardCharsets.ISO_8859_1)), null);
    }

    static BitSet bits(int... set) {
        BitSet b = new BitSet();
        for (int i : set) b.set(i);
        return b;
    }

    @Test
    public void keepsWhatWasWrittenAcrossInstances() throws Exception {
        Torrent ta = torrent("a"), tb = torrent("b");
        String a = ta.getInfoHashString(), b = tb.getInfoHashString();
        HierarchicalUri path = HierarchicalUri.parse("file:///sdcard/Download/");
        SqliteTorrentStore store = new SqliteTorrentStore(RuntimeEnvironment.getApplication());
        // Download path, state, set of files to download and the sequential flag, as the later
        // assertions read them back.
        store.putEntry(a, new TorrentConfig(path, TorrentState.DOWNLOADING, bits(0, 2), true));
        store.putEntry(b, new TorrentConfig(path, TorrentState.SEEDING, bits(1), false));
        // Saved order is b then a, the order listKeys must return later.
        store.saveOrder(ImmutableList.of(new TorrentSession(tb, null, null, null, null, null),
                new TorrentSession(ta, null, null, null, null, null)));
        // A state change keeps the saved order (b first).
        store.updateEntry(b, s -> { s.setState(TorrentState.STOPPED); return s; });
        store.saveTorrent(ta);
        store.setBitfield(a, bits(1, 3));
        Table<Integer, Integer, Integer> relocations = HashBasedTable.create();
        relocations.put(0, 3, 1);
        store.saveRelocations(a, relocations);
        // Closing and then opening a new store makes the assertions read from the database, not
        // from the first instance.
        store.close();

        store = new SqliteTorrentStore(RuntimeEnvironment.getApplication());
        assertEquals(ImmutableList.of(b, a), store.listKeys());
        assertEquals(TorrentState.STOPPED, store.getEntry(b).getState());
        TorrentConfig entry = store.getEntry(a);
        assertEquals(path, entry.getDownloadPath());
        assertEquals(TorrentState.DOWNLOADING, entry.getState());
        assertEquals(bits(0, 2), entry.getFilesToDownload());
        assertTrue(entry.isSequentialDownload());
        assertEquals(a, store.getTorrent(a).getInfoHashString());
        // The torrent is rebuilt from its saved form, so parsed fields such as the piece length
        // survive.
        assertEquals(16, store.getTorrent(a).getPieceLength());
        assertEquals(bits(1, 3), store.getBitfield(a));
        // The relocation table must come back exactly equal.
        assertEquals(relocations, store.getRelocations(a));
    }

    @Test
    public void removeClearsPiecesDiscardClearsAll() throws Exception {
        Torrent ta = torrent("a");
        String a = ta.getInfoHashString();
        SqliteTorrentStore store = new SqliteTorrentStore(RuntimeEnvironment.getApplication());
        store.putEntry(a, new TorrentConfig(HierarchicalUri.parse("file:///d/"), TorrentState.SEEDING, bits(0), false));
        store.saveTorrent(ta);
        store.setBitfield(a, bits(0, 1));
        store.addRelocation(a, 0, 1, 0);

        // Clears the bitfield but keeps the entry and its relocations.
        store.clearPieces(a);
        assertTrue(store.getBitfield(a).isEmpty());
        assertEquals(ImmutableList.of(a), store.listKeys());
        assertFalse(store.getRelocations(a).isEmpty());

        // Removes the key, relocations and saved torrent, so getTorrent then throws
        // StateManipulationException.
        store.discard(a);
        assertTrue(store.listKeys().isEmpty());
        assertTrue(store.getRelocations(a).isEmpty());
        try {
            store.getTorrent(a);
            fail();
        } catch (StateManipulationException expected) {
        }
    }
}
