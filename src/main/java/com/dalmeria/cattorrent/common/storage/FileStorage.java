/*
 * Maps a torrent's pieces onto the files they cover and routes piece reads, writes and releases to
 * per-file handlers. init must run first. It walks the torrent's files in order with a running
 * byte count to work out which pieces, and which byte ranges of them, belong to each file. It then
 * builds one FileHandler per file under the current download folder and indexes the handlers by
 * piece. Saved piece relocations are loaded from the working directory during init and rewritten
 * whenever a RelocationEvent arrives, while the data folder can be moved or deleted at runtime
 * under a lock.
 */
package com.dalmeria.cattorrent.common.storage;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.common.Piece;
import com.dalmeria.cattorrent.common.Torrent;
import com.dalmeria.cattorrent.common.TorrentFile;
import com.dalmeria.cattorrent.common.events.ExceptionEvent;
import com.dalmeria.cattorrent.common.events.IOErrorEvent;
import com.dalmeria.cattorrent.common.events.PathChangeErrorEvent;
import com.dalmeria.cattorrent.common.events.PathChangedEvent;
import com.dalmeria.cattorrent.common.events.RelocationEvent;
import com.dalmeria.cattorrent.common.model.ErrorType;
import com.dalmeria.cattorrent.common.model.PieceToFileMapping;
import com.dalmeria.cattorrent.common.utils.ExceptionUtils;
import com.dalmeria.cattorrent.common.utils.IOUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileStorage {

    private static final Logger LOGGER = LoggerFactory.getLogger(FileStorage.class);

    /**
     * Lock for downloadPath; every read or change of the path, and every file path built from it,
     * happens while holding it so a concurrent changeDownloadPath cannot be seen half done.
     */
    private final Object downloadPathMux = new Object();

    /**
     * Piece index to every handler whose file holds part of that piece, in file order; a piece
     * that straddles a file boundary has several entries. Filled by init.
     */
    private final Multimap<Integer, TorrentFileHandler> pieceToFileHandlers = ArrayListMultimap.create();

    /**
     * Handlers in torrent file order, so a handler's position here equals its file's index in
     * torrent.getFiles() and in the relocation records.
     */
    private final List<TorrentFileHandler> fileHandlers = new ArrayList<>();

    private final File workingDir;

    @GuardedBy("downloadPathMux")
    private String downloadPath;

    private final Torrent torrent;

    private final EventBus eventBus;

    public FileStorage(File workingDir, String downloadPath, Torrent torrent, EventBus eventBus) {
        this.workingDir = workingDir;
        this.downloadPath = downloadPath;
        this.torrent = torrent;
        this.eventBus = eventBus;
        // Subscribes this instance so RelocationEvent reaches handleRelocation.
        eventBus.register(this);
    }

    /**
     * Must run before read, write or release, which otherwise find no handlers. pieces must be
     * indexed by piece number and give each piece's real length, including a shorter last piece.
     */
    public void init(List<Piece> pieces) {
        pieceToFileHandlers.clear();
        int pieceLength = torrent.getPieceLength();
        List<TorrentFile> files = torrent.getFiles();
        assert files != null;
        assert !files.isEmpty();

        // Running total of bytes in earlier files, which is the torrent-wide offset where the
        // current file starts.
        long bytesBeforeFile = 0;

        Table<Integer, Integer, Integer> relocations = loadRelocations();

        for (int i = 0, filesSize = files.size(); i < filesSize; i++) {
            TorrentFile file = files.get(i);
            Map<Integer, PieceToFileMapping> mappings = new HashMap<>();
            // Worked example with 16384-byte pieces: a file starting at torrent byte 20000 begins
            // in piece 20000 / 16384 = 1, and if piece 1 is full the file's share of it is (16384
            // + 16384) - 20000 = 12768 bytes.
            int firstPiece = (int) (bytesBeforeFile / pieceLength);
            int firstPieceLength = (int) (((long) firstPiece * pieceLength + pieces.get(firstPiece).getPieceLength()) - bytesBeforeFile);
            // Where this file starts inside its first piece; 20000 - 16384 = 3616 in the same
            // example. The product is a long, so files past 2 GiB into the torrent map right.
            int firstPieceOffset = (int) (bytesBeforeFile - (long) firstPiece * pieceLength);
            // A file that runs past the end of its first piece gets a first, middle and last
            // mapping; otherwise the whole file sits inside one piece and gets a single mapping.
            if (file.getLength() > firstPieceLength) {
                mappings.put(firstPiece,
                        new PieceToFileMapping(firstPiece, firstPieceOffset, 0, firstPieceLength,
                                pieces.get(firstPiece).getPieceLength()));

                // filePosition is the byte in this file where the next piece begins.
                long filePosition = firstPieceLength;
                int pieceIndex = firstPiece + 1;
                // Adds full-piece mappings while more than one piece of data remains. For a
                // 50000-byte file in the example, pieces 2 and 3 map at file positions 12768 and
                // 29152, the loop stops at 45536 because that is not below 50000 - 16384, and
                // piece 4 takes the last 4464 bytes.
                while (filePosition < (file.getLength() - pieces.get(pieceIndex).getPieceLength())) {
                    mappings.put(pieceIndex, new PieceToFileMapping(pieceIndex, 0, filePosition,
                            pieces.get(pieceIndex).getPieceLength(),
                            pieces.get(pieceIndex).getPieceLength()));
                    filePosition += pieces.get(pieceIndex).getPieceLength();
                    pieceIndex++;
                }
                // The last piece maps whatever is left; when the remainder is exactly one piece
                // long, the strict comparison above leaves it here as a full-length mapping.
                mappings.put(pieceIndex, new PieceToFileMapping(pieceIndex, 0, filePosition,
                        (int) (file.getLength() - filePosition),
                        pieces.get(pieceIndex).getPieceLength()));
            } else {
                // Single mapping from the file's offset inside the piece, covering the whole file
                // length.
                mappings.put(firstPiece, new PieceToFileMapping(
                        firstPiece, firstPieceOffset, 0, (int) file.getLength(), pieces.get(firstPiece).getPieceLength()));
            }
            File realFile;
            // Single-file torrents place the file directly in the download folder, multi-file ones
            // under a folder named after the torrent; each name passes checkRelative first.
            synchronized (downloadPathMux) {
                if (torrent.isSingleFile()) {
                    realFile = new File(downloadPath + File.separator + checkRelative(file.getPath()));
                } else {
                    realFile = new File(downloadPath + File.separator + checkRelative(torrent.getName())
                            + File.separator + checkRelative(file.getPath()));
                }
            }

            // relocations.row(i) holds this file's saved piece-to-location entries, and is empty
            // when none were loaded.
            FileHandler fileHandler = new FileHandler(i, realFile, mappings, file.getLength(), false, relocations.row(i),
                    torrent.getPieceLength(), eventBus);
            fileHandlers.add(fileHandler);
            // Indexing by each affected piece builds the reverse lookup that write, read and
            // release use.
            for (Integer pieceIndex : fileHandler.getAffectedPieces()) {
                pieceToFileHandlers.put(pieceIndex, fileHandler);
            }
            bytesBeforeFile += file.getLength();
        }
    }

    /**
     * Rejects names that would resolve outside the download folder: rooted or absolute paths,
     * paths that normalize to nothing, and paths whose normalized form starts with "..", so
     * "a/../../x" (normalized "../x") throws while "a/../b" passes. The original string, not the
     * normalized one, is returned.
     */
    private static String checkRelative(String relative) {
        Path path = Paths.get(relative).normalize();
        if (path.getRoot() != null || path.isAbsolute() || path.toString().isEmpty() || path.startsWith("..")) {
            throw new IllegalArgumentException("Path leaves the download folder: " + relative);
        }
        return relative;
    }

    /**
     * Reads the records handleRelocation writes, as big-endian ints. A missing or empty file, or
     * one whose size is not a multiple of 12, yields an empty table; an IOException discards any
     * partly read records and also yields an empty table. A later record for the same file and
     * piece overwrites an earlier one.
     */
    private Table<Integer, Integer, Integer> loadRelocations() {
        File relocationsFile = new File(workingDir, torrent.getInfoHashString() + ".relocations");
        Table<Integer, Integer, Integer> relocations = null;
        // each record is three ints: file index, piece index, location index
        if (relocationsFile.exists() && relocationsFile.length() > 0 && (relocationsFile.length() % 12) == 0) {
            try (FileInputStream fileInputStream = new FileInputStream(relocationsFile);
                 DataInputStream dataInputStream = new DataInputStream(fileInputStream)) {
                relocations = HashBasedTable.create();
                // do/while is safe here because the size check guarantees at least one full
                // record.
                do {
                    int fileIndex = dataInputStream.readInt();
                    int pieceIndex = dataInputStream.readInt();
                    int locationIndex = dataInputStream.readInt();
                    relocations.put(fileIndex, pieceIndex, locationIndex);
                } while (dataInputStream.available() > 0);
            } catch (IOException e) {
                relocations = null;
                LOGGER.info("Could not find relocations file", e);
                eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
            }
        }
        if (relocations == null) {
            relocations = HashBasedTable.create();
        }
        return relocations;
    }

    /**
     * Writes data to the file sychronously.
     *
     * @param pieceIndex piece number
     * @param bufferStream data
     */
    public void write(int pieceIndex, int offset, ByteBuffer bufferStream) {
        // Passes the same buffer to each handler of the piece in file order. A failing handler is
        // logged and reported as an ExceptionEvent plus an IOErrorEvent with the error type, file,
        // piece and offset, then the loop goes on to the next handler, so the caller never sees
        // the exception.
        Collection<TorrentFileHandler> handlers = pieceToFileHandlers.get(pieceIndex);
        if (handlers != null) {
            for (TorrentFileHandler handler : handlers) {
                try {
                    handler.write(pieceIndex, offset, bufferStream);
                } catch (IOException e) {
                    LOGGER.error("Error during write", e);
                    ErrorType errorType = ExceptionUtils.getErrorType(e);
                    eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
                    eventBus.post(new IOErrorEvent(errorType, torrent.getInfoHashString(), handler.getFile(),
                            pieceIndex, offset));
                }
            }
        } else {
            LOGGER.error("Couldn't find file for piece {}", pieceIndex);
        }
    }

    /**
     * Release handlers for piece.
     *
     * @param pieceIndex piece index.
     */
    public void release(int pieceIndex) {
        // Forwards the release to each handler of the piece; a piece with no handlers does
        // nothing.
        Collection<TorrentFileHandler> handlers = pieceToFileHandlers.get(pieceIndex);
        if (handlers != null) {
            for (TorrentFileHandler handler : handlers) {
                handler.release(pieceIndex);
            }
        }
    }

    /**
     * Reads data from the file. This methods modifies internal buffer, so flip method is called.
     *
     * @param buffer   byte buffer.
     * @param pieceIdx piece index.
     * @throws IOException thrown in case of IO error.
     */
    public void read(ByteBuffer buffer, int pieceIdx) throws IOException {
        // Each handler of the piece reads its part into the shared buffer in file order before the
        // single flip at the end.
        Collection<TorrentFileHandler> handlers = pieceToFileHandlers.get(pieceIdx);
        if (handlers != null) {
            for (TorrentFileHandler handler : handlers) {
                handler.read(pieceIdx, buffer);
            }
        }
        ((Buffer) buffer).flip();
    }

    /**
     * Reads data from the file.
     *
     * @param index  piece index
     * @param offset offset in block
     * @param length number of bytes to read
     * @throws IOException thrown in case of IO error.
     */
    public ByteBuffer read(int index, int offset, int length) throws IOException {
        // The buffer holds exactly length bytes and is returned flipped, ready to read from
        // position 0.
        ByteBuffer buf = ByteBuffer.allocate(length);
        Collection<TorrentFileHandler> handlers = pieceToFileHandlers.get(index);
        if (handlers != null) {
            for (TorrentFileHandler handler : handlers) {
                handler.read(index, offset, buf);
            }
        }
        ((Buffer) buf).flip();
        return buf;
    }

    public Collection<PieceToFileMapping> getAffectedPiecesMappings(int fileIndex) {
        // fileIndex is the position in torrent.getFiles(); an index outside the list throws
        // IndexOutOfBoundsException.
        TorrentFileHandler handler = fileHandlers.get(fileIndex);
        return handler.getMappings();
    }

    public void deleteAllFiles() throws IOException {
        synchronized (downloadPathMux) {
            String name = checkRelative(torrent.getName());
            // A single-file torrent removes one file under the download folder, a multi-file
            // torrent its whole folder recursively.
            if (torrent.isSingleFile()) {
                new File(downloadPath + File.separator + name).delete();
            } else {
                IOUtils.deleteRecursive(new File(downloadPath + File.separator + name));
            }
        }
    }

    /**
     * Moves existing data only when the old location exists and the torrent is not partial;
     * otherwise only the stored path changes. An IOException from a move skips the path update, so
     * downloadPath keeps the old folder, and is reported as a PathChangeErrorEvent and an
     * ExceptionEvent.
     */
    public void changeDownloadPath(File newPath) {
        try {
            synchronized (downloadPathMux) {
                String name = checkRelative(torrent.getName());
                File old = new File(downloadPath + File.separator + name);
                if (old.exists()) {
                    if (!torrent.isPartial()) {
                        if (torrent.isSingleFile()) {
                            File newFile = new File(newPath, name);
                            IOUtils.move(old, newFile);
                        } else {
                            File newDir = new File(newPath, name);
                            try {
                                // If this move throws, the catch tries once more; a second failure
                                // reaches the outer catch.
                                IOUtils.move(old, newDir);
                            } catch (IOException e) {
                                // retry the move once
                                IOUtils.move(old, newDir);
                            }
                        }
                    }
                }
                // Stored as an absolute path; the PathChangedEvent carries the old data location
                // and the new folder.
                downloadPath = newPath.getAbsolutePath();
                eventBus.post(new PathChangedEvent(torrent.getInfoHashString(), old, newPath));
            }
        } catch (IOException e) {
            LOGGER.error("Error during path change", e);
            eventBus.post(new PathChangeErrorEvent(torrent.getInfoHashString(), e.getLocalizedMessage()));
            eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
        }
    }

    public String getDownloadPath() {
        synchronized (downloadPathMux) {
            return downloadPath;
        }
    }

    @Subscribe
    public void handleRelocation(RelocationEvent event) {
        // FileOutputStream truncates the file, so each event rewrites the full set of relocations
        // from every handler as file index, piece, location, the layout loadRelocations reads. Any
        // Throwable is logged and kept from leaving the subscriber.
        try (FileOutputStream fileOutputStream = new FileOutputStream(new File(workingDir, torrent.getInfoHashString() + ".relocations"));
             DataOutputStream dataOutputStream = new DataOutputStream(fileOutputStream)) {
            for (TorrentFileHandler fileHandler : fileHandlers) {
                if (fileHandler.hasRelocations()) {
                    Map<Integer, Integer> relocations = fileHandler.getRelocatedPieces();
                    for (Map.Entry<Integer, Integer> entry : relocations.entrySet()) {
                        dataOutputStream.writeInt(fileHandler.getIndex());
                        dataOutputStream.writeInt(entry.getKey());
                        dataOutputStream.writeInt(entry.getValue());
                    }
                }
            }
        } catch (Throwable t) {
            LOGGER.error("Error when handling relocation event", t);
        }
    }
}
