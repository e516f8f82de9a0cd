/*
 * Keeps a torrent client's saved state as plain files in one storage directory. Per-torrent files
 * are named by a key (the info-hash string) plus an extension: ".stat" properties for settings,
 * ".torrent" metainfo, ".pieces" bitfield and ".relocations" int triples, with shared
 * "torrents.order" and "dht.nodes" files beside them. Each method opens, reads or writes, and
 * closes its file within the call, and no state is kept in memory besides the directory.
 * updateEntry chains getEntry and putEntry, and removeRelocation chains getRelocations and
 * saveRelocations, each as separate file operations. Checked failures are mostly wrapped in
 * StateManipulationException; listKeys and discard log instead, and saveOrder drops them.
 */
package com.dalmeria.cattorrent.client.state;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.io.Files;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.model.TorrentState;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.piece.BitSetUtils;
import com.dalmeria.cattorrent.piece.TorrentSession;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.dht.model.Node;
import com.dalmeria.cattorrent.dht.model.NodeId;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.BitSet;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStateStore implements StateStore {

    private static final Logger LOG = LoggerFactory.getLogger(FileStateStore.class);
    /**
     * Every file is resolved against this directory; the constructor neither checks nor creates
     * it.
     */
    private final File storageDir;

    public FileStateStore(File storageDir) {
        this.storageDir = storageDir;
    }

    private Torrent readTorrentFile(File torrent) throws IOException, InvalidBEncodingException {
        // The info hash comes from the file name without its extension, so the file must be named
        // by its encoded hash, as saveTorrent and getTorrent name it.
        byte[] infoHash = BytesCodec.decode(Files.getNameWithoutExtension(torrent.getPath()));
        return new TorrentParser().parseFile(torrent, infoHash);
    }


    private Properties loadProperties(String torrentHash) throws IOException {
        Properties properties;
        // A missing ".stat" file raises FileNotFoundException, which getEntry wraps in
        // StateManipulationException.
        try (FileInputStream fis = new FileInputStream(new File(storageDir, torrentHash + ".stat"))) {
            properties = new Properties();
            properties.load(fis);
        }
        return properties;
    }


    @Override
    public TorrentConfig getEntry(String key) throws StateManipulationException {
        try {
            Properties properties = loadProperties(key);
            // A missing state falls back to NONE, but a stored name that is not a TorrentState
            // constant makes valueOf throw IllegalArgumentException, which the catch below does
            // not wrap.
            TorrentState torrentState = TorrentState.valueOf(properties.getProperty("state", TorrentState.NONE.name()));
            // A missing value defaults to true; any stored text other than "true" (ignoring case)
            // parses as false.
            boolean interested = Boolean.parseBoolean(properties.getProperty("sequentialDownload", "true"));
            String downloadFiles = properties.getProperty("downloadFiles");
            BitSet bitSet;
            if (downloadFiles != null) {
                // downloadFiles holds one character per file, and character i sets bit i only when
                // it is '1'; for example "101" sets bits 0 and 2 and leaves bit 1 clear.
                bitSet = new BitSet(downloadFiles.length());
                for (int i = 0; i < downloadFiles.length(); i++) {
                    bitSet.set(i, downloadFiles.charAt(i) == '1');
                }
            } else {
                bitSet = new BitSet();
            }
            String path = properties.getProperty("path");
            return new TorrentConfig(HierarchicalUri.parse(path), torrentState, bitSet, interested);
        } catch (IOException | URISyntaxException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public List<String> listKeys() {
        ImmutableList.Builder<String> torrentHashes = ImmutableList.builder();
        File torrents = new File(storageDir, "torrents.order");
        if (torrents.exists()) {
            try (FileInputStream fis = new FileInputStream(torrents)) {
                byte[] torrentHash = new byte[20];
                // The order file is a run of 20-byte hashes written by saveOrder; reading stops at
                // the first read that returns fewer than 20 bytes, so a trailing partial hash is
                // ignored.
                while (fis.read(torrentHash) == 20) {
                    torrentHashes.add(BytesCodec.encode(torrentHash));
                }
            } catch (IOException e) {
                // On a read error the hashes collected so far are still returned; a missing file
                // gives an empty list.
                LOG.error("Error during order file reading", e);
            }

        }
        return torrentHashes.build();
    }

    @Override
    public void saveTorrent(Torrent torrent) throws StateManipulationException {
        try {
            // Naming the file by the info-hash string is what lets getTorrent and readTorrentFile
            // find it again by key.
            torrent.save(new File(storageDir, torrent.getInfoHashString() + ".torrent"));
        } catch (IOException | InvalidBEncodingException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void savePeers(Iterable<Node> peers) throws StateManipulationException {
        File peerFile = new File(storageDir, "dht.nodes");
        // The file is opened for appending, so each call adds records after those already stored
        // instead of replacing them. getPeers reads back only files whose length is a multiple of
        // 28, which fits 20-byte ids with 4-byte IPv4 addresses.
        try (FileOutputStream fos = new FileOutputStream(peerFile, true);
             DataOutputStream dos = new DataOutputStream(fos)) {
            for (Node node : peers) {
                dos.write(node.getId().toByteArray());
                dos.write(node.getAddress().getAddress().getAddress());
                dos.writeInt(node.getAddress().getPort());
            }
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void addPiece(String infoHash, int position) throws StateManipulationException {
        try (RandomAccessFile raf = new RandomAccessFile(new File(storageDir, infoHash + ".pieces"), "rw")) {
            // Bit position maps to byte position / 8 and mask 1 << (7 - position % 8); for example
            // position 10 gives byte 1 and mask 0x20. Past the end read returns -1, which counts
            // as an empty byte, and writing there extends the file.
            raf.seek(position / 8);
            int r = raf.read();
            r = r == -1 ? 0 : r;
            // most significant bit of each byte holds the lowest piece index
            r |= 1 << (7 - position % 8);
            // The read moved the file pointer one byte forward, so seeking again makes the write
            // replace the same byte.
            raf.seek(position / 8);
            raf.write(r);
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void removeRelocation(String infoHash, int fileIndex, int pieceIndex) throws StateManipulationException {
        // The whole table is loaded, one cell is removed, and saveRelocations rewrites the file;
        // removing an absent cell still rewrites it unchanged.
        Table<Integer, Integer, Integer> relocations = getRelocations(infoHash);
        relocations.remove(fileIndex, pieceIndex);
        saveRelocations(infoHash, relocations);
    }

    @Override
    public void addRelocation(String infoHash, int fileIndex, int pieceIndex, int relocationIndex) throws StateManipulationException {
        File relocations = new File(storageDir, infoHash + ".relocations");
        // Opened in append mode, so each call adds one 12-byte record after those already stored,
        // and getRelocations reads them back in write order.
        try (FileOutputStream fos = new FileOutputStream(relocations, true);
             DataOutputStream dos = new DataOutputStream(fos)) {
            dos.writeInt(fileIndex);
            dos.writeInt(pieceIndex);
            dos.writeInt(relocationIndex);
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void updateEntry(String key, Function<TorrentConfig, TorrentConfig> updater) throws StateManipulationException {
        // getEntry runs first, so a missing or unreadable ".stat" file fails before the updater is
        // called; this method cannot create a new entry.
        putEntry(key, updater.apply(getEntry(key)));
    }

    public void saveRelocations(String infoHash, Table<Integer, Integer, Integer> relocations) throws StateManipulationException {
        File file = new File(storageDir, infoHash + ".relocations");
        // Unlike addRelocation, this truncates the file and rewrites every record from the given
        // table.
        try (FileOutputStream fos = new FileOutputStream(file);
             DataOutputStream dos = new DataOutputStream(fos)) {
            for (Table.Cell<Integer, Integer, Integer> cell : relocations.cellSet()) {
                Integer fileIndex = cell.getRowKey();
                Integer pieceIndex = cell.getColumnKey();
                Integer relocationIndex = cell.getValue();
                // Records from earlier cells are already written when this throws, so the
                // truncated file keeps only those.
                if (fileIndex == null || pieceIndex == null || relocationIndex == null) {
                    throw new StateManipulationException("Null in relocation value: " + cell);
                }
                dos.writeInt(fileIndex);
                dos.writeInt(pieceIndex);
                dos.writeInt(relocationIndex);
            }
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void putEntry(String key, TorrentConfig torrentConfig) throws StateManipulationException {
        try {
            // The whole ".stat" file is replaced, using the same keys getEntry reads;
            // downloadFiles is read back as one character per file.
            Properties props = new Properties();
            File statFile = new File(storageDir, key + ".stat");
            props.setProperty("path", torrentConfig.getDownloadPath().toString());
            props.setProperty("state", torrentConfig.getState().name());
            props.setProperty("sequentialDownload", Boolean.toString(torrentConfig.isSequentialDownload()));
            props.setProperty("downloadFiles", torrentConfig.toBitString());
            try (FileOutputStream fos = new FileOutputStream(statFile)) {
                props.store(fos, "");
            }
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void setBitfield(String key, BitSet bitSet) throws StateManipulationException {
        try (RandomAccessFile file = new RandomAccessFile(new File(storageDir, key + ".pieces"), "rw")) {
            // bitSet.size() is the BitSet's capacity in bits, not its highest set bit. The bytes
            // are written from offset 0 in "rw" mode, which does not truncate, so any longer
            // existing file keeps its tail bytes.
            byte[] bytes = BitSetUtils.bitSetToBytes(bitSet.size(), bitSet);
            file.write(bytes);
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void saveOrder(List<TorrentSession> torrents) {
        // The order file is truncated and rewritten in list order, so listKeys returns hashes in
        // that order. Hashes that are not 20 bytes are skipped because listKeys reads fixed
        // 20-byte records.
        try (FileOutputStream fos = new FileOutputStream(new File(storageDir, "torrents.order"))) {
            for (TorrentSession torrentSession : torrents) {
                byte[] infoHash = torrentSession.getInfoHash();
                if (infoHash.length == 20) {
                    fos.write(infoHash);
                }
            }
        } catch (IOException ignored) {
        }
    }

    @Override
    public Torrent getTorrent(String key) throws StateManipulationException {
        try {
            return readTorrentFile(new File(storageDir, key + ".torrent"));
        } catch (IOException | InvalidBEncodingException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public Iterable<Node> getPeers() throws StateManipulationException {
        File peerFile = new File(storageDir, "dht.nodes");
        // each record: 20-byte node id, 4-byte IPv4 address, 4-byte port
        if (peerFile.exists() && peerFile.length() > 0 && peerFile.length() % 28 == 0) {
            try (FileInputStream fis = new FileInputStream(peerFile);
                 DataInputStream dis = new DataInputStream(fis)) {
                ImmutableList.Builder<Node> nodes = new ImmutableList.Builder<>();
                byte[] nodeId = new byte[20];
                byte[] ipv4 = new byte[4];
                do {
                    // Because the length check above admits only whole 28-byte records, each pass
                    // normally consumes one record, and the loop ends when no bytes remain.
                    if (dis.read(nodeId) == 20 && dis.read(ipv4) == 4) {
                        int port = dis.readInt();
                        // A 4-byte array gives an IPv4 address.
                        InetAddress address = InetAddress.getByAddress(ipv4);
                        nodes.add(new Node(new NodeId(nodeId), new InetSocketAddress(address, port)));
                    }
                } while (dis.available() > 0);
                return nodes.build();
            } catch (IOException e) {
                throw new StateManipulationException(e);
            }
        }
        return ImmutableList.of();
    }

    @Override
    public BitSet getBitfield(String key) throws StateManipulationException {
        BitSet bitfield = new BitSet();
        // Opening in "rw" creates an empty file when none exists, which yields an empty bitfield.
        try (RandomAccessFile piecesFile = new RandomAccessFile(new File(storageDir, key + ".pieces"), "rw")) {
            int pieceIndex = 0;
            while (true) {
                // Each byte is read once for each of its eight pieces, and bits are tested most
                // significant first, as addPiece sets them; for example byte 0x20 at offset 1
                // marks piece 10.
                piecesFile.seek(pieceIndex / 8);
                int r = piecesFile.read();
                if (r == -1) {
                    break;
                }
                if ((r & (1 << (7 - (pieceIndex % 8)))) > 0) {
                    bitfield.set(pieceIndex);
                }
                pieceIndex++;
            }
            return bitfield;
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void clearPieces(String key) throws StateManipulationException {
        File torrentFilePath = new File(storageDir, key + ".pieces");
        try (RandomAccessFile raf = new RandomAccessFile(torrentFilePath, "rw")) {
            // Truncating to zero makes getBitfield return an empty set afterwards; a missing file
            // is created empty.
            raf.setLength(0);
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    @Override
    public void discard(String key) {
        File torrentFile = new File(storageDir, key + ".torrent");
        // delete returns false when the file is absent, so a torrent that never had pieces or
        // relocations is logged as removed "partially". The shared order and node files are left
        // untouched.
        boolean t = torrentFile.delete();
        File pieceFile = new File(storageDir, key + ".pieces");
        boolean p = pieceFile.delete();
        File relocations = new File(storageDir, key + ".relocations");
        boolean r = relocations.delete();
        File stat = new File(storageDir, key + ".stat");
        boolean s = stat.delete();
        LOG.info("Torrent {} remove {}", key, (t && p && r && s) ? "completely" : "partially");
    }

    @Override
    public Table<Integer, Integer, Integer> getRelocations(String key) throws StateManipulationException {
        File relocations = new File(storageDir, key + ".relocations");
        // Each relocation record is three 4-byte ints (file index, piece index, relocation), so a
        // valid file is a non-empty multiple of 12 bytes; anything else gives an empty result.
        if (relocations.exists() && relocations.length() > 0 && relocations.length() % 12 == 0) {
            try (FileInputStream fis = new FileInputStream(relocations);
                 DataInputStream dis = new DataInputStream(fis)) {
                Table<Integer, Integer, Integer> entries = HashBasedTable.create();
                // Each pass reads one 12-byte record in write order. A later record with the same
                // file and piece indices replaces an earlier one in the table, so the newest entry
                // appended by addRelocation wins.
                do {
                    int fileIndex = dis.readInt();
                    int pieceIndex = dis.readInt();
                    int relocationIndex = dis.readInt();
                    entries.put(fileIndex, pieceIndex, relocationIndex);
                } while (dis.available() > 0);
                return entries;
            } catch (IOException e) {
                throw new StateManipulationException(e);
            }
        }
        return HashBasedTable.create();
    }
}
