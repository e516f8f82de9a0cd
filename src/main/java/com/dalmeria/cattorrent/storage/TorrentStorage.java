/*
 * Reads and deletes per-torrent state files kept in one directory, each named by the torrent's
 * info hash plus an extension: .torrent metainfo, .stat properties, a .pieces bitmap and
 * .relocations records. listTorrentHashes finds the hashes from the .torrent files. The load
 * methods turn each file into objects and wrap read and parse failures in
 * StateManipulationException. removeTorrentFiles deletes all four files, and the Context is used
 * only to resolve the saved path into a storage location.
 */
package com.dalmeria.cattorrent.storage;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.google.common.io.Files;
import com.dalmeria.cattorrent.client.state.FileStateStore;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.io.BytesCodec;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.metainfo.TorrentParser;
import com.dalmeria.cattorrent.peer.TorrentConfig;
import com.dalmeria.cattorrent.model.TorrentState;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URISyntaxException;
import java.util.BitSet;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TorrentStorage {

    private static final Logger LOG = LoggerFactory.getLogger(FileStateStore.class);

    private final File dir;

    private final Context context;

    public TorrentStorage(File dir, Context context) {
        this.dir = dir;
        this.context = context;
    }

    private Torrent parseTorrentFile(File file) throws IOException, InvalidBEncodingException {
        // The file name without its extension is decoded by BytesCodec and handed to the parser as
        // the info hash, so the name must be the encoded hash.
        final byte[] infoHash = BytesCodec.decode(Files.getNameWithoutExtension(file.getPath()));
        return new TorrentParser().parseFile(file, infoHash);
    }

    private Properties loadProperties(String infoHash) throws IOException {
        // A missing .stat file surfaces as FileNotFoundException, which loadState wraps.
        try(FileInputStream is = new FileInputStream(new File(dir, infoHash + ".stat"))) {
            Properties properties = new Properties();
            properties.load(is);
            return properties;
        }
    }

    /**
     * A hash is the name of each regular file ending in .torrent with that suffix cut off, e.g.
     * abc.torrent gives abc; the order follows listFiles.
     */
    public List<String> listTorrentHashes() {
        final ImmutableList.Builder builder = ImmutableList.builder();
        final File[] files = dir.listFiles();
        // listFiles returns null when dir is not a readable directory, which gives an empty list.
        if(files != null) {
            for (final File file : files) {
                final String name = file.getName();
                if (file.isFile() && name.endsWith(".torrent")) {
                    builder.add(name.substring(0, name.length() - ".torrent".length()));
                }
            }
        }
        return builder.build();
    }

    public void removeTorrentFiles(String infoHash) {
        // Each delete runs regardless of the others. A file that is already absent makes delete
        // return false, so the log then says partially.
        final boolean torrent = new File(dir, infoHash + ".torrent").delete();
        final boolean pieces = new File(dir, infoHash + ".pieces").delete();
        final boolean relocations = new File(dir, infoHash + ".relocations").delete();
        final boolean stat = new File(dir, infoHash + ".stat").delete();
        LOG.info("Torrent {} remove {}", infoHash, torrent && pieces && relocations && stat ? "completely" : "partially");
    }

    public Table<Integer, Integer, Integer> loadRelocations(String infoHash) throws StateManipulationException {
        final File relocations = new File(dir, infoHash + ".relocations");
        // each record is three ints (12 bytes)
        if(!relocations.exists() || relocations.length() <= 0 || relocations.length() % 12 != 0) {
            return HashBasedTable.create();
        }

        try (FileInputStream fis = new FileInputStream(relocations);
             DataInputStream dis = new DataInputStream(fis)) {
            Table<Integer, Integer, Integer> entries = HashBasedTable.create();

            // Each record is read as row, column, value in that order, and a later record with the
            // same row and column overwrites the earlier one. The do-while relies on the length
            // check guaranteeing at least one full record.
            do {
                entries.put(dis.readInt(), dis.readInt(), dis.readInt());
            } while(dis.available() > 0);
            return entries;
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }

    public TorrentConfig loadState(String infoHash) throws StateManipulationException {
        try {
            final Properties properties = loadProperties(infoHash);
            // A missing "state" key falls back to NONE; an unknown name makes valueOf throw
            // IllegalArgumentException, reported like an unreadable file.
            final TorrentState state = TorrentState.valueOf(properties.getProperty("state", TorrentState.NONE.name()));
            // sequentialDownload is true when the key is absent; any value other than true,
            // compared case-insensitively, gives false.
            final boolean sequentialDownload = Boolean.parseBoolean(properties.getProperty("sequentialDownload", "true"));
            final BitSet downloadFiles;
            final String downloadFilesStr = properties.getProperty("downloadFiles");
            // downloadFiles holds one character per file; "101" sets bits 0 and 2, and any
            // character other than '1' leaves its bit clear. An absent key gives an empty BitSet
            // with every file clear.
            if(downloadFilesStr != null) {
                downloadFiles = new BitSet(downloadFilesStr.length());
                for (int i = 0; i < downloadFilesStr.length(); i++) {
                    downloadFiles.set(i, downloadFilesStr.charAt(i) == '1');
                }
            } else {
                downloadFiles = new BitSet();
            }

            final String path = properties.getProperty("path");
            // The path is required; without it the stat file is reported as unusable through the
            // IOException path below.
            if (path == null) {
                throw new IOException("No path in " + infoHash + ".stat");
            }
            final HierarchicalUri location = StorageManager.toRemoteLocation(path, context);
            return new TorrentConfig(location, state, downloadFiles, sequentialDownload);

        } catch (IOException | URISyntaxException | IllegalArgumentException e) {
            throw new StateManipulationException(e);
        }
    }

    public Torrent loadTorrent(String infoHash) throws StateManipulationException {
        try {
            return parseTorrentFile(new File(dir, infoHash + ".torrent"));
        } catch (IOException | InvalidBEncodingException e) {
            throw new StateManipulationException(e);
        }
    }

    public BitSet loadPieces(String infoHash) throws StateManipulationException {
        final BitSet bitSet = new BitSet();
        // Mode "rw" creates an empty .pieces file when none exists, which then gives an empty
        // BitSet.
        try(final RandomAccessFile f = new RandomAccessFile(new File(dir, infoHash + ".pieces"), "rw")) {
            int i = 0;
            while(true) {
                // Bit i lives in byte i/8; e.g. i=10 seeks byte 1 and tests mask 1<<5, which is
                // 0x20. The loop ends once the seek reaches the end of the file, so an n-byte file
                // has n*8 bits checked.
                f.seek(i / 8);
                final int bitmap = f.read();
                if(bitmap == -1) {
                    break;
                }
                // most significant bit of each byte comes first
                final int mask = 1 << (7 - (i % 8));
                if((bitmap & mask) > 0) {
                    bitSet.set(i);
                }
                i++;
            }
            return bitSet;
        } catch (IOException e) {
            throw new StateManipulationException(e);
        }
    }
}
