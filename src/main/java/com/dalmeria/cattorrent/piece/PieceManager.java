/*
 * Manages a torrent's pieces from metadata to verified data on disk. After metadata is known,
 * initialize builds the Piece list and maps each file's byte range onto the pieces it spans,
 * keeping one storage per file. Incoming blocks become WriteTasks on the write executor; when a
 * piece has all its blocks a CheckTask verifies it and updatePieceState records the result.
 * Completed pieces are kept in completedBits and the state store, while incomplete pieces of
 * selected files feed the selector that picks the next blocks. Until metadata arrives,
 * pendingDownload collects it, and acceptDownloadedBlock then runs initialize.
 */
package com.dalmeria.cattorrent.piece;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Table;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.dalmeria.cattorrent.events.FileMove;
import com.dalmeria.cattorrent.events.IOErrorEvent;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.events.MetadataCompleteEvent;
import com.dalmeria.cattorrent.events.PathChangeErrorEvent;
import com.dalmeria.cattorrent.events.PieceRelocationEvent;
import com.dalmeria.cattorrent.events.NewPieceEvent;
import com.dalmeria.cattorrent.model.Block;
import com.dalmeria.cattorrent.common.model.PieceToFileMapping;
import com.dalmeria.cattorrent.model.StorageError;
import com.dalmeria.cattorrent.files.FileNode;
import com.dalmeria.cattorrent.files.FileTree;
import com.dalmeria.cattorrent.metainfo.MetadataDownloader;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.filetree.TorrentFile;
import com.dalmeria.cattorrent.messages.PieceMessage;
import com.dalmeria.cattorrent.stats.TorrentStats;
import com.dalmeria.cattorrent.storage.FileAccessor;
import com.dalmeria.cattorrent.storage.PieceFileStorage;
import com.dalmeria.cattorrent.storage.PieceStorage;
import com.dalmeria.cattorrent.peerselect.OrderedSelector;
import com.dalmeria.cattorrent.peerselect.PieceSelector;
import com.dalmeria.cattorrent.peerselect.RoundRobinSelector;
import com.dalmeria.cattorrent.storage.HierarchicalUri;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.client.state.StateStore;
import com.dalmeria.cattorrent.io.IoErrorClassifier;
import com.dalmeria.cattorrent.priority.PriorityExecutor;
import com.dalmeria.cattorrent.priority.Prioritized;
import com.dalmeria.cattorrent.tracker.PeerConnection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PieceManager {
    private static final Logger logger = LoggerFactory.getLogger(PieceManager.class);

    /**
     * Writes, piece checks, peer reads, path changes and shutdown all run as tasks on this
     * executor. CheckTask and ReadTask carry priorities of 1 and -1; WriteTask carries none.
     */
    private final ThreadPoolExecutor writeExecutor = new PriorityExecutor(1, new ThreadFactoryBuilder().setNameFormat("WriteThreadPool-%d").build());

    /**
     * lock guards the selector, completedBits, wantedPieces and the assignment of pieces. fileLock
     * is held only while initialize builds the file storages.
     */
    private final Object lock = new Object();
    private final Object fileLock = new Object();

    /**
     * Maps a piece index to every storage whose file covers part of that piece. A piece that
     * crosses a file boundary has one entry per file, added in file order.
     */
    private final Multimap<Integer, PieceStorage> pieceFiles = ArrayListMultimap.create();
    /**
     * Holds one storage per torrent file, in torrent file order, so a FileNode index can be used
     * directly as a list index.
     */
    private final List<PieceStorage> files = new ArrayList<>();

    /**
     * Volatile so that isWithinPiece and submitBlock can read the list without the lock and still
     * see what initialize assigned. It stays empty until metadata is known.
     */
    private volatile List<Piece> pieces = Collections.emptyList();

    private final Torrent torrent;

    private final TorrentStats stats;
    private final EventBus eventBus;
    private final StateStore stateStore;

    /**
     * Bit i is set once piece i has been verified. It is cloned in the constructor, so the
     * caller's BitSet is never changed.
     */
    private final BitSet completedBits;

    private final FileAccessor fileMover;

    private PieceSelector selector;

    /**
     * Holds the pieces of selected files, complete or not. The download stats and isComplete are
     * computed from it.
     */
    private Set<Piece> wantedPieces = new HashSet<>();

    private FileTree fileTree;

    /**
     * Non-null only while the metadata is still being fetched. initialize clears it once the
     * pieces are built.
     */
    private MetadataDownloader pendingDownload;

    /**
     * Registering with the bus lets handleRelocation receive PieceRelocationEvents. The sequential
     * flag picks an OrderedSelector rather than a RoundRobinSelector.
     */
    public PieceManager(Torrent torrent, TorrentStats stats, BitSet completedBits, EventBus eventBus, boolean sequential,
                        FileAccessor fileMover, StateStore stateStore) {
        this.torrent = torrent;
        this.stats = stats;
        this.eventBus = eventBus;
        eventBus.register(this);
        this.stateStore = stateStore;
        this.completedBits = (BitSet) completedBits.clone();
        this.fileMover = fileMover;
        this.selector = sequential ? new OrderedSelector() : new RoundRobinSelector();
    }

    /**
     * Applies the result of a hash check. A verified piece leaves the selector, gets its bit set,
     * is evicted from every storage, and counts as downloaded only if it is wanted. It is written
     * to the state store only when isNew is true; reset passes false and saves the whole bitfield
     * itself. A failed piece is reset, deselected and loses its relocation records. In both cases
     * each storage then releases the piece.
     */
    private void updatePieceState(Piece p, boolean isNew) throws StateManipulationException {
        if (null != p) {
            int pieceId = p.getIndex();
            if (p.isComplete()) {
                synchronized (lock) {
                    selector.removePiece(p);
                    completedBits.set(pieceId);
                    invalidatePiece(pieceId);
                    if (wantedPieces.contains(p)) {
                        stats.addDownloaded(p.getLength());
                    }
                    if (isNew) {
                        stateStore.addPiece(torrent.getInfoHashString(), pieceId);
                    }
                }
                // Posted after the lock is released, so subscribers run without holding it.
                eventBus.post(new NewPieceEvent(torrent.getInfoHashString(), pieceId, p.getLength()));
            } else {
                synchronized (lock) {
                    p.reset();
                    selector.deselectPiece(p);
                    final Collection<PieceStorage> files = pieceFiles.get(pieceId);
                    if (files != null) {
                        for (PieceStorage file : files) {
                            file.removeRelocation(pieceId);
                        }
                    }
                }
            }
            final Collection<PieceStorage> files = pieceFiles.get(pieceId);
            if (files != null) {
                for (PieceStorage file : files) {
                    file.release(pieceId);
                }
            }
        }
    }

    /**
     * Calls evict for the piece on every storage that covers it.
     */
    private void invalidatePiece(int pieceId) {
        for (PieceStorage pieceStorage : pieceFiles.get(pieceId)) {
            pieceStorage.evict(pieceId);
        }
    }

    /**
     * Expects metadata and at least one piece; each piece hash is a 20-byte slice of the
     * concatenated hash array. The loop stops before the last piece because that piece may be
     * shorter. Its size is the remainder of total length over piece length. For example, a total
     * of 100 bytes with 30-byte pieces gives four pieces, the last of 10 bytes; a total of 90
     * leaves remainder 0, so the last piece is a full 30.
     */
    private List<Piece> createPieces(BitSet completedBits) {
        assert torrent.getInfo() != null;
        final byte[] pieceHashes = torrent.getInfo().getPieceHashes();
        final int pieceCount = torrent.getPieceCount();
        ImmutableList.Builder pieces = ImmutableList.builderWithExpectedSize(pieceCount);
        for (int i = 0; i < pieceCount - 1; i++) {
            byte[] piece = Arrays.copyOfRange(pieceHashes, i * 20, (i + 1) * 20);
            Piece newPiece = new Piece(this, torrent.getPieceLength(), i, piece, eventBus);
            if (completedBits.get(i)) {
                newPiece.setComplete(completedBits.get(i));
            }
            pieces.add(newPiece);
        }
        byte[] piece = Arrays.copyOfRange(pieceHashes, (pieceCount - 1) * 20, pieceCount * 20);
        int lastPieceSize = (int) (torrent.getInfo().getTotalLength() % torrent.getPieceLength());
        if (lastPieceSize == 0) lastPieceSize = torrent.getPieceLength(); // the last piece has the full length
        // This constructor takes the index before the hash and the size after it, unlike the one
        // used in the loop.
        Piece newPiece = new Piece(this, pieceCount - 1, piece, lastPieceSize, eventBus);
        if (completedBits.get(pieceCount - 1)) {
            newPiece.setComplete(completedBits.get(pieceCount - 1));
        }
        pieces.add(newPiece);
        return pieces.build();
    }

    private void refreshPieceSets() {
        synchronized (lock) {
            // A piece goes into newWanted when it belongs to a selected file. It goes into
            // newIncomplete, which feeds the selector, only when it is also not yet verified.
            Set<Piece> newIncomplete = new HashSet<>(completedBits.cardinality());
            // Because these are sets, a piece shared by two selected files is added once.
            Set<Piece> newWanted = new HashSet<>(completedBits.cardinality());
            if (fileTree != null) {
                Iterator<FileNode> it = fileTree.getFiles().iterator();
                while (it.hasNext()) {
                    FileNode file = it.next();
                    if (file.isSelected()) {
                        for (PieceToFileMapping pi : files.get(file.getIndex()).getPieces()) {
                            int pindex = pi.getPieceIndex();
                            newWanted.add(pieces.get(pindex));
                            if (!pieces.get(pindex).isComplete()) {
                                newIncomplete.add(pieces.get(pindex));
                            }
                        }
                    }
                }
            }
            this.wantedPieces = newWanted;
            selector.setPieces(newIncomplete);
            // Stats are rebuilt here because the wanted set may just have changed.
            updateStorageStats();
        }
    }

    /**
     * Recomputes the totals from scratch over wanted pieces. For example, wanted pieces of 30, 30
     * and 10 bytes with only the 10-byte one complete give size 70 and downloaded 10.
     */
    private void updateStorageStats() {
        stats.setSize(0);
        stats.setDownloaded(0);
        for (Piece pc : wantedPieces) {
            if (pc.isComplete()) {
                stats.addDownloaded(pc.getLength());
            }
            stats.addSize(pc.getLength());
        }
    }

    /**
     * A save failure is logged and posted as a Failure event instead of being thrown.
     */
    private void saveState() {
        synchronized (lock) {
            try {
                stateStore.saveTorrent(torrent);
            } catch (StateManipulationException e) {
                logger.error("Torrent save error", e);
                eventBus.post(new Failure(torrent.getInfoHashString(), e));
            }
        }
    }

    private void initFileTree() {
        this.fileTree = new FileTree(torrent.getInfo());
    }

    /**
     * Calls fileMover.remove on the download path plus the torrent name. That last segment is
     * marked as a directory for multi-file torrents. Nothing happens when the name is null or
     * empty.
     */
    private void moveTorrentFiles() throws IOException {
        if (!Strings.isNullOrEmpty(torrent.getName())) {
            HierarchicalUri location = stats.getDownloadPath().appendSegment(torrent.getName(), !torrent.isSingleFile());
            fileMover.remove(location);
        }
    }

    public Piece getPiece(int index) {
        return pieces.get(index);
    }

    public Collection<Block> pickBlocks(BitSet bitfield, int current, int count, Collection<Block> currentRequests) {
        synchronized (lock) {
            // A negative current means no piece is in progress, and the selector then gets null.
            Piece piece = current < 0 ? null : pieces.get(current);
            return selector.selectBlocks(piece, bitfield, count, currentRequests);
        }
    }

    Future<?> submitTask(TorrentSession.StartTask startTask) {
        return writeExecutor.submit(startTask);
    }

    /**
     * With files known, builds the pieces and storages and refreshes the selection; otherwise it
     * only starts a MetadataDownloader. For example, with 16-byte pieces and files of 10, 30 and 4
     * bytes, the pieces are 16, 16 and 12 bytes. File 0 fits in piece 0. File 1 starts at byte 10
     * and takes 6 bytes of piece 0, all 16 of piece 1 and 8 of piece 2. File 2 starts at byte 40,
     * which is position 8 in piece 2, and takes 4 bytes.
     */
    void initialize() throws StateManipulationException {
        if (!torrent.getFiles().isEmpty()) {
            synchronized (lock) {
                pieces = createPieces(completedBits);
                pieceFiles.clear();
                int pieceSize = torrent.getPieceLength();
                List<TorrentFile> files = torrent.getFiles();
                assert files != null;
                assert !files.isEmpty();
                int fileSize = files.size();
                long offset = 0;
                Table<Integer, Integer, Integer> progress = stateStore.getRelocations(torrent.getInfoHashString());
                if (this.fileTree == null) {
                    // Built from the saved file selection only when acceptDownloadedBlock has not
                    // already created a tree.
                    this.fileTree = new FileTree(torrent.getInfo(), stateStore.getEntry(torrent.getInfoHashString()).getFilesToDownload());
                }
                synchronized (fileLock) {
                    for (int i = 0; i < fileSize; i++) {
                        TorrentFile currentFile = files.get(i);
                        // map the file's byte range onto the pieces it spans
                        Map<Integer, PieceToFileMapping> pieceInfo = new HashMap<>();
                        int firstPiece = (int) (offset / pieceSize);
                        long firstPieceOffset = (long) firstPiece * pieceSize;
                        // Bytes from the file's start to the end of its first piece, which is the
                        // most the file can use of that piece.
                        int firstPieceSize = (int) ((firstPieceOffset + pieces.get(firstPiece).getLength()) - offset);
                        int start = (int) (offset - firstPieceOffset);
                        if (currentFile.getLength() > firstPieceSize) {
                            // The arguments are piece index, start position in the piece, position
                            // in the file, byte count and the piece's length.
                            pieceInfo.put(firstPiece, new PieceToFileMapping(firstPiece, start, 0, firstPieceSize, pieces.get(firstPiece).getLength()));
                            long written = firstPieceSize;
                            int pieceIndex = firstPiece + 1;
                            // Keeps adding whole pieces while more than one further piece's worth
                            // of the file remains. The rest goes into the final mapping below.
                            while (written < currentFile.getLength() - pieces.get(pieceIndex).getLength()) {
                                pieceInfo.put(pieceIndex, new PieceToFileMapping(pieceIndex, 0, written, pieces.get(pieceIndex).getLength(), pieces.get(pieceIndex).getLength()));
                                written += pieces.get(pieceIndex).getLength();
                                pieceIndex++;
                            }
                            pieceInfo.put(pieceIndex, new PieceToFileMapping(pieceIndex, 0, written, (int) (currentFile.getLength() - written), pieces.get(pieceIndex).getLength()));
                        } else {
                            pieceInfo.put(firstPiece, new PieceToFileMapping(firstPiece, start, 0, (int) currentFile.getLength(), pieces.get(firstPiece).getLength()));
                        }
                        // progress.row(i) passes this file's saved relocations, keyed by piece, to
                        // its storage.
                        PieceFileStorage storage = new PieceFileStorage(i, pieceInfo, fileTree.getFile(i),
                                this.stats, false, progress.row(i), torrent, eventBus, fileMover);
                        this.files.add(storage);
                        for (Integer pieceIndex : storage.getPieceIndices()) {
                            pieceFiles.put(pieceIndex, storage);
                            // Pieces already verified are evicted from the storage straight away.
                            if (pieces.get(pieceIndex).isComplete()) {
                                storage.evict(pieceIndex);
                            }
                        }

                        offset += currentFile.getLength();
                    }
                }
                refreshPieceSets();
                pendingDownload = null;
            }
        } else {
            pendingDownload = new MetadataDownloader(torrent);
        }
    }

    /**
     * Requests outside the piece are logged and dropped; valid ones are read later on the
     * executor, and the data goes to the callback.
     */
    public void scheduleRead(int pieceIndex, int offset, int length, PeerConnection.BlockReadCallback peerHandler) {
        if (!isWithinPiece(pieceIndex, offset, length)) {
            logger.error("Invalid read request {}:{} of {} bytes", pieceIndex, offset, length);
            return;
        }
        if (writeExecutor != null) {
            writeExecutor.submit(new ReadTask(pieceIndex, offset, length, peerHandler));
        } else {
            logger.error("Read is called but no writeThreadPool exist");
        }
    }

    /**
     * Reads the volatile list once so the size check and the get see the same list. The sum is
     * done in long so a large offset plus length cannot wrap to a negative number.
     */
    private boolean isWithinPiece(int pieceIndex, int offset, int length) {
        final List<Piece> current = pieces;
        if (pieceIndex < 0 || pieceIndex >= current.size() || offset < 0 || length < 0) {
            return false;
        }
        return (long) offset + length <= current.get(pieceIndex).getLength();
    }

    /**
     * Every storage covering the piece gets the same buffer. A failure in one file posts a Failure
     * and an IOErrorEvent, and the loop goes on to the next file.
     */
    public void writeBlock(int pieceIndex, int offset, ByteBuffer buf) {
        final Collection<PieceStorage> files = pieceFiles.get(pieceIndex);
        if (files != null) {
            for (PieceStorage file : files) {
                try {
                    file.write(pieceIndex, offset, buf);
                } catch (IOException e) {
                    logger.error("Error during write", e);
                    StorageError error = IoErrorClassifier.classify(e);
                    eventBus.post(new Failure(torrent.getInfoHashString(), e));
                    eventBus.post(new IOErrorEvent(error, torrent.getInfoHashString(), file.getFile(), pieceIndex, offset));
                }
            }
        } else {
            logger.error("Couldn't find file for piece {}", pieceIndex);
        }
    }

    void setFileWanted(int fileIndex, boolean wanted) {
        synchronized (lock) {
            fileTree.getFile(fileIndex).setSelected(wanted);
            refreshPieceSets();
        }
    }

    /**
     * Runs on the executor so it cannot overlap block I/O. A new path inside the old one is
     * skipped entirely. The torrent's top-level file or folder is moved only when the old path,
     * the name and the metadata are all known; otherwise FileMove carries a null old location.
     * onComplete runs in every case through finally.
     */
    void changePath(HierarchicalUri newPath, Runnable onComplete) {
        writeExecutor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    HierarchicalUri oldPath = stats.getDownloadPath();
                    if (!newPath.startsWith(oldPath)) {
                        HierarchicalUri currentLocation = null;
                        if (oldPath != null && torrent.getName() != null && !torrent.hasNoInfo()) {
                            currentLocation = oldPath.appendSegment(torrent.getName(), !torrent.isSingleFile());
                            HierarchicalUri targetLocation = newPath.appendSegment(torrent.getName(), !torrent.isSingleFile());
                            fileMover.moveTo(currentLocation, targetLocation);
                        }
                        stats.setDownloadPath(newPath);
                        // Each storage is pointed at its file under the new path, so later reads
                        // and writes use the moved location.
                        for (PieceStorage file : files) {
                            file.setFile(torrent.getFileLocation(stats.getDownloadPath(), file.getIndex()));
                        }
                        eventBus.post(new FileMove(torrent.getInfoHashString(), currentLocation, newPath));
                    }
                } catch (IOException e) {
                    logger.error("Error during path change", e);
                    eventBus.post(new PathChangeErrorEvent(torrent.getInfoHashString(), e.getLocalizedMessage()));
                    eventBus.post(new Failure(torrent.getInfoHashString(), e));
                } finally {
                    onComplete.run();
                }
            }
        });
    }

    /**
     * Called under the lock so block release does not race the selector picking blocks.
     */
    public void cancelBlocks(Set<Block> requests) {
        synchronized (lock) {
            for (Block request : requests) {
                pieces.get(request.getPieceIndex()).releaseBlock(request);
            }
        }
    }

    /**
     * Carries the pieces already selected into the new selector. The refresh needs metadata, so it
     * is skipped until that is known.
     */
    void setSequential(boolean sequential) {
        synchronized (lock) {
            Collection<Piece> current = selector.getSelectedPieces();
            this.selector = sequential ? new OrderedSelector(current) : new RoundRobinSelector(current);
            if (!torrent.hasNoInfo()) {
                refreshPieceSets();
            }
        }
    }

    /**
     * Accepts a block only if the executor is running, the piece exists, the begin offset lies
     * inside it, and that 16384-byte block is not yet held. For example, begin 32768 is block 2.
     * It returns false when the block is rejected.
     */
    public boolean submitBlock(PieceMessage message, PeerConnection sender) {
        if (!writeExecutor.isShutdown()) {
            final List<Piece> current = pieces;
            final int index = message.getIndex();
            if (index < 0 || index >= current.size()) {
                return false;
            }
            Piece piece = current.get(index);
            if (piece != null && message.getBegin() >= 0 && message.getBegin() < piece.getLength()
                    && !piece.hasBlock(message.getBegin() / 16384)) {
                writeExecutor.submit(new WriteTask(piece, message.getBlock(), message.getBegin(), sender));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at once when no metadata is pending. When the last metadata piece arrives, the
     * steps run in order: stats get the name, state is saved, the file tree is built, pieces and
     * storages are initialized, and MetadataCompleteEvent is posted.
     */
    public boolean acceptDownloadedBlock(ByteBuffer data, int offset, int size) throws StateManipulationException {
        if (pendingDownload != null) {
            boolean isDownloaded = pendingDownload.receivePiece(data, offset, size);
            if (isDownloaded) {
                stats.setName(torrent.getName());
                stats.setComment(torrent.getComment());
                saveState();
                initFileTree();
                initialize();
                eventBus.post(new MetadataCompleteEvent(torrent.getInfoHashString()));
            }
            return isDownloaded;
        } else {
            return true;
        }
    }

    /**
     * Returns true as soon as the peer's bitfield has one piece we have not verified.
     */
    public boolean hasMissingPiece(BitSet bitfield) {
        synchronized (lock) {
            for (int i = bitfield.nextSetBit(0); i >= 0; i = bitfield.nextSetBit(i + 1)) {
                if (!completedBits.get(i)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each storage covering the piece reads its part into the same buffer in file order, and the
     * counts are added up. If any storage returns -1, the buffer is rewound and -1 is returned. On
     * success the buffer is flipped, ready to send.
     */
    public int readBlock(ByteBuffer data, int pieceIndex, int offset) throws IOException {
        final Collection<PieceStorage> files = pieceFiles.get(pieceIndex);
        int bytesWritten = 0;
        if (files != null) {
            for (PieceStorage file : files) {
                int read = file.read(pieceIndex, offset, data);
                if (read == -1) {
                    ((Buffer) data).rewind();
                    return -1;
                } else {
                    bytesWritten += read;
                }
            }
        }
        ((Buffer) data).flip();
        return bytesWritten;
    }

    /**
     * Bits past the last piece are ignored because the loop stops at the piece count.
     */
    public void addAvailability(BitSet have) {
        synchronized (lock) {
            if (pieces != null && !pieces.isEmpty()) {
                for (int i = have.nextSetBit(0); i >= 0 && i < pieces.size(); i = have.nextSetBit(i + 1)) {
                    pieces.get(i).incrementAvailability();
                }
            }
        }
    }

    /**
     * Runs as an executor task. shutdown() stops new submissions, including CheckTasks that
     * WriteTask would add. Each storage then gets release(-1), the files are optionally removed,
     * and shutdownNow drops whatever is still queued.
     */
    void shutdown(final boolean moveFiles) {
        writeExecutor.submit(new Runnable() {
            @Override
            public void run() {
                writeExecutor.shutdown();
                for (PieceStorage f : files) {
                    f.release(-1);
                }
                if (moveFiles) {
                    try {
                        moveTorrentFiles();
                    } catch (IOException e) {
                        eventBus.post(new Failure(torrent.getInfoHashString(), e));
                    }
                }
                writeExecutor.shutdownNow();
            }
        });
    }

    /**
     * False while metadata is missing; true when every wanted piece is verified, including when no
     * file is selected.
     */
    boolean isComplete() {
        synchronized (lock) {
            if (torrent.hasNoInfo()) {
                return false;
            }
            for (Piece piece : wantedPieces) {
                if (!piece.isComplete()) {
                    return false;
                }
            }
            return true;
        }
    }

    public void onStart() {
    }


    public int getQueueSize() {
        return writeExecutor.getQueue().size();
    }

    /**
     * Rechecks every piece on the calling thread while holding the lock. It first clears all
     * recorded progress, then calls hold on each storage for each piece it covers. Each piece is
     * then verified with a shared 16 KiB buffer, and updatePieceState releases the hold again. The
     * lock is reentrant, so the nested synchronized blocks do not block. The rebuilt bitfield is
     * saved once at the end.
     */
    void reset() throws StateManipulationException {
        synchronized (lock) {
            completedBits.clear();
            stateStore.clearPieces(torrent.getInfoHashString());
            stats.setDownloaded(0);
            if (fileTree != null) {
                for (FileNode file : fileTree.getFiles()) {
                    file.resetCompleted();
                }
            }
            for (Piece piece : pieces) {
                piece.setComplete(false);
            }
            final ByteBuffer buffer = ByteBuffer.allocate(16384);
            final BitSet checked = new BitSet(pieces.size());
            for (Map.Entry<Integer, PieceStorage> next : pieceFiles.entries()) {
                final Integer key = next.getKey();
                next.getValue().hold(key);
            }
            for (Piece piece : pieces) {
                piece.verifyData(buffer);
                updatePieceState(piece, false);
                if (piece.isComplete()) {
                    checked.set(piece.getIndex());
                }
            }
            stateStore.setBitfield(torrent.getInfoHashString(), checked);
            refreshPieceSets();
        }
    }

    public int getSelectedCount() {
        synchronized (lock) {
            return selector.getSelectedCount();
        }
    }

    /**
     * Needs the file tree to exist. A bit is set for each file index that is selected.
     */
    BitSet getFilesToDownload() {
        BitSet bitSet = new BitSet(fileTree.getFiles().size());
        for (FileNode file : fileTree.getFiles()) {
            bitSet.set(file.getIndex(), file.isSelected());
        }
        return bitSet;
    }

    FileNode getFileTreeRoot() {
        return fileTree != null ? fileTree.getRoot() : null;
    }

    public BitSet getBitfield() {
        synchronized (lock) {
            // Returns a copy so callers cannot change the manager's bitfield.
            return (BitSet) completedBits.clone();
        }
    }

    /**
     * Selects or deselects every file, then refreshes the wanted and incomplete sets once.
     */
    void setAllSelected(boolean value) {
        synchronized (lock) {
            Iterator<FileNode> it = fileTree.getFiles().iterator();
            while (it.hasNext()) {
                FileNode file = it.next();
                file.setSelected(value);
            }
            refreshPieceSets();
        }
    }


    @Subscribe
    public void handleRelocation(PieceRelocationEvent e) {
        try {
            // ADD records a piece's position within a file. Any other event type removes that
            // record instead.
            if (e.getType().equals(PieceRelocationEvent.Type.ADD)) {
                stateStore.addRelocation(torrent.getInfoHashString(), e.getFileIndex(), e.getPieceIndex(), e.getPosition());
            } else {
                stateStore.removeRelocation(torrent.getInfoHashString(), e.getFileIndex(), e.getPieceIndex());
            }
        } catch (StateManipulationException exp) {
            // State store failures become Failure events, because a subscriber cannot throw them
            // back to the poster.
            eventBus.post(new Failure(torrent.getInfoHashString(), exp));
        }
    }

    public MetadataDownloader getPendingDownload() {
        return pendingDownload;
    }

    /**
     * Verifies a piece once all its blocks are in. Its priority of 1 is higher than the -1 of
     * ReadTask.
     */
    private class CheckTask implements Prioritized, Runnable {
        private final Piece piece;
        private final PeerConnection listener;

        private CheckTask(Piece piece, PeerConnection listener) {
            this.piece = piece;
            this.listener = listener;
        }

        @Override
        public long getPriority() {
            return 1;
        }

        @Override
        public void run() {
            try {
                piece.verify();
                // isNew is true so a newly verified piece is saved to the state store.
                updatePieceState(piece, true);
                // A piece that failed is free again; the request made after its last block was
                // written saw it still full, so the peer is asked again here.
                listener.requestPieces();
            } catch (StateManipulationException e) {
                eventBus.post(new Failure(torrent.getInfoHashString(), e));
            }
        }

        @Override
        public String toString() {
            return "CheckRunnable{" + "piece=" + piece + '}';
        }
    }

    /**
     * Hands one received block to its piece and queues the hash check when the piece is full.
     */
    private class WriteTask implements Runnable {
        private final Piece piece;
        private final ByteBuffer buffer;
        private final int offset;
        private final PeerConnection listener;

        private WriteTask(Piece piece, ByteBuffer buffer, int offset, PeerConnection listener) {
            this.piece = piece;
            this.buffer = buffer;
            this.offset = offset;
            this.listener = listener;
        }

        @Override
        public void run() {
            try {
                // Blocks for a piece that is already verified are dropped, but the peer is still
                // updated below.
                if (!piece.isComplete()) {
                    piece.receiveBlock(buffer, offset);
                    // The check is not queued once shutdown has begun, because submitting to a
                    // shut-down executor would be rejected.
                    if (piece.allBlocksReceived() && !writeExecutor.isShutdown()) {
                        writeExecutor.submit(new CheckTask(piece, listener));
                    }
                }
                // The block index is derived from the 16384-byte block size. Removing the block
                // clears the peer's pending request, so requestPieces can ask for more.
                listener.removeBlock(new Block(piece.getIndex(), offset / 16384, buffer.capacity()));
                listener.requestPieces();
            } catch (Throwable e) {
                logger.error(String.format("Unknown Exception Piece=%d, Offset=%d", piece.getIndex(), offset), e);
                eventBus.post(new Failure(torrent.getInfoHashString(), e));
            }
        }

        @Override
        public String toString() {
            return "WriteRunnable{" + "piece=" + piece + ", data=" + buffer + ", offset=" + offset + '}';
        }
    }

    /**
     * Serves a peer's block request at priority -1, the lowest priority among the tasks shown.
     */
    private class ReadTask implements Prioritized, Runnable {
        private final int pieceIndex;
        private final int offset;
        private final int length;
        private final PeerConnection.BlockReadCallback callback;

        ReadTask(int pieceIndex, int offset, int length, PeerConnection.BlockReadCallback callback) {
            this.pieceIndex = pieceIndex;
            this.offset = offset;
            this.length = length;
            this.callback = callback;
        }

        @Override
        public long getPriority() {
            return -1;
        }

        @Override
        public void run() {
            try {
                // The buffer is exactly the requested length, so a short read is detected by
                // comparing counts. In that case nothing is sent to the peer.
                ByteBuffer block = ByteBuffer.allocate(length);
                int read = readBlock(block, pieceIndex, offset);
                if (read == length) {
                    callback.sendBlock(block);
                } else {
                    logger.error("Error while reading block {}:{}. Requested {} bytes returned {} bytes", pieceIndex, offset, length, read);
                }
            } catch (IOException e) {
                logger.error("Error while reading block {}:{}", pieceIndex, offset, e);
            }
        }
    }
}
