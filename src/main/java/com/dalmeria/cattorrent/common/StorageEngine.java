/*
 * Tracks which pieces of one torrent are verified, chooses which blocks each peer should fetch,
 * and writes received blocks to disk through FileStorage. Peers ask for work through
 * getBlocksToDownload, and their data comes back through gotPieceBlock, which queues a
 * WriteRunnable on a single write thread. When a piece has all its blocks, a CheckRunnable
 * verifies it and releasePiece either marks it done (bitField, strategy, the ".pieces" state file)
 * or resets it. Piece state, file selection, strategy and size caches share piecesMux. init must
 * run before piece lookups return anything.
 */
package com.dalmeria.cattorrent.common;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.dalmeria.cattorrent.common.bencode.InvalidBEncodingException;
import com.dalmeria.cattorrent.common.connection.PeerConnection;
import com.dalmeria.cattorrent.common.events.ExceptionEvent;
import com.dalmeria.cattorrent.common.events.NewPieceEvent;
import com.dalmeria.cattorrent.common.model.PieceBlock;
import com.dalmeria.cattorrent.common.model.PieceToFileMapping;
import com.dalmeria.cattorrent.common.model.TorrentFileStatus;
import com.dalmeria.cattorrent.common.protocol.peer.BitFieldRequest;
import com.dalmeria.cattorrent.common.protocol.peer.PieceRequest;
import com.dalmeria.cattorrent.common.storage.FileStorage;
import com.dalmeria.cattorrent.common.strategy.DownloadStrategy;
import com.dalmeria.cattorrent.common.strategy.LessPeersFirstStrategy;
import com.dalmeria.cattorrent.common.strategy.SequentialDownloadStrategy;
import com.dalmeria.cattorrent.common.utils.concurrent.Prioritized;
import com.dalmeria.cattorrent.common.utils.concurrent.PriorityThreadPool;

import io.netty.buffer.ByteBuf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nullable;
import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageEngine {
    /**
     * Characters emitted per piece by getPiecesStatus.
     */
    public static final char FALSE = '0';
    public static final char TRUE = '1';
    private static final Logger LOGGER = LoggerFactory.getLogger(StorageEngine.class);
    /**
     * Back-pressure threshold: writeQueueIsFull parks a connection once more than this many tasks
     * wait, and WriteRunnable wakes the parked ones once fewer than this many wait.
     */
    private static final int WRITE_QUEUE_MAXIMUM = 200;
    /**
     * Single lock for bitField, pieces, selectedPieces, filesToDownload, the strategy and both
     * size caches; recalculatePiecesToDownload and init re-enter it, which Java monitors allow.
     */
    private final Object piecesMux = new Object();
    /**
     * Bit i is set once piece i is known complete, either from init's saved state or from
     * releasePiece.
     */
    @GuardedBy("piecesMux")
    private final BitSet bitField = new BitSet();
    /**
     * Connections paused because the write queue was over the limit; guarded by its own monitor,
     * not piecesMux, so WriteRunnable can drain it on the write thread.
     */
    @GuardedBy("pendingConnections")
    private final Queue<PeerConnection> pendingConnections =
            new LinkedList<PeerConnection>();
    /**
     * Empty until init replaces it with an unmodifiable list; readers that skip the lock see
     * either the old list or the new one as a whole.
     */
    @GuardedBy("piecesMux")
    List<Piece> pieces = Collections.emptyList();
    /**
     * Set to null by stop; every user checks for null before submitting.
     */
    @Nullable
    private ThreadPoolExecutor writeThreadPool;
    /**
     * Every piece touching at least one selected file, complete or not; the basis for
     * getDownloadSize, getDownloaded and isTorrentDone.
     */
    @GuardedBy("piecesMux")
    private Set<Piece> selectedPieces = new HashSet<Piece>();
    /**
     * Size caches where -1 means stale; getDownloaded and getDownloadSize refill them lazily, and
     * recalculatePiecesToDownload and recheck reset them.
     */
    private long cachedToDownloadSize = -1;
    private long cachedDownloadedSize = -1;
    private final File workingDir;
    private final Torrent torrent;
    private final EventBus eventBus;
    private final FileStorage fileStorage;
    /**
     * One bit per torrent file; left null when the torrent has no file list at construction.
     */
    @Nullable
    @GuardedBy("piecesMux")
    private BitSet filesToDownload;
    private DownloadStrategy downloadStrategy;

    /**
     * A null filesToDownload selects every file, e.g. with 3 files bits 0 to 2 are set.
     */
    public StorageEngine(
        File workingDir,
        String downloadPath,
        Torrent torrent,
        BitSet filesToDownload,
        EventBus eventBus,
        boolean isSequential
    ) {
        // One worker thread, so block writes, hash checks and path changes never run at the same
        // time.
        writeThreadPool = new PriorityThreadPool(1,
            new ThreadFactoryBuilder()
                .setNameFormat("WriteThreadPool-%d")
                .build());
        this.workingDir = workingDir;
        this.torrent = torrent;
        this.eventBus = eventBus;
        fileStorage = new FileStorage(workingDir, downloadPath, torrent, eventBus);
        if (torrent.getFiles() != null) {
            if (filesToDownload != null) {
                this.filesToDownload = filesToDownload;
            } else {
                this.filesToDownload = new BitSet(torrent.getFiles().size());
                this.filesToDownload.set(0, torrent.getFiles().size());
            }
        }
        downloadStrategy = isSequential ? new SequentialDownloadStrategy() : new LessPeersFirstStrategy();
    }

    /**
     * Returns 0 before init.
     */
    public int getPieceCount() {
        return pieces.size();
    }

    /**
     * True when the peer has any piece we lack: peer {0,2} and ours {0} gives true at index 2; a
     * peer with no bits is never useful.
     */
    public boolean isUsefulPeer(BitSet peerBits) {
        synchronized (piecesMux) {
            boolean useful = false;

            for (int i = peerBits.nextSetBit(0); i >= 0; i = peerBits.nextSetBit(i + 1)) {
                if (!bitField.get(i)) {
                    useful = true;
                    break;
                }
            }
            return useful;
        }
    }

    /**
     * Adds one to the peer count of each piece the peer announces; does nothing before init, when
     * pieces is empty.
     */
    public void updateCounters(BitSet peerBits) {
        synchronized (piecesMux) {
            if (pieces != null && !pieces.isEmpty()) {
                for (int i = peerBits.nextSetBit(0); i >= 0; i = peerBits.nextSetBit(i + 1)) {
                    pieces.get(i).increasePeerCount();
                }
            }
        }
    }


    /**
     * Returns false when no piece is selected, so deselecting every file does not read as a
     * finished torrent.
     */
    boolean isTorrentDone() {
        synchronized (piecesMux) {
            if (selectedPieces.size() == 0) {
                return false;
            }

            for (Piece piece : selectedPieces) {
                if (!piece.isComplete()) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Reads the list reference once so the bounds check and the get use the same list; null for
     * out-of-range indexes lets gotPieceBlock reject bad peers.
     */
    @Nullable
    public Piece getPiece(int index) {
        List<Piece> currentPieces = pieces;
        if (index < 0 || index >= currentPieces.size()) {
            return null;
        }
        return currentPieces.get(index);
    }

    public void releasePiece(@Nullable Piece piece) {
        // A complete piece is marked as done and persisted to the ".pieces" state file;
        // an incomplete one (e.g. failed hash check) has its block state reset.
        if (piece == null) {
            return;
        }

        int pieceIndex = piece.getIndex();
        if (piece.isComplete()) {
            synchronized (piecesMux) {
                downloadStrategy.removeFromDownloading(piece);
                bitField.set(pieceIndex);
                // Only a valid cache is bumped; a stale one (-1) stays stale and is recomputed on
                // the next getDownloaded.
                if (cachedDownloadedSize >= 0) cachedDownloadedSize += piece.getPieceLength();
            }

            eventBus.post(new NewPieceEvent(torrent.getInfoHashString(), pieceIndex));
            try (RandomAccessFile raf = new RandomAccessFile(
                    new File(workingDir, torrent.getInfoHashString() + ".pieces"), "rw")) {
                // Each byte of the state file holds 8 pieces, most significant bit first: piece 10
                // is in byte 1 under mask 1 << 5 = 0x20.
                raf.seek(pieceIndex / 8);
                int piecesByte = raf.read();
                // Reading past the end of the file yields -1, treated as an empty byte so the file
                // grows as needed.
                if (piecesByte == -1) {
                    piecesByte = 0;
                }
                piecesByte |= 1 << (7 - pieceIndex % 8);
                raf.seek(pieceIndex / 8);
                raf.write(piecesByte);
            } catch (IOException e) {
                e.printStackTrace();
                eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
            }
        } else {
            synchronized (piecesMux) {
                piece.clearBlockState();
                downloadStrategy.stopProgress(piece);
            }
        }
        // Runs for both complete and reset pieces.
        fileStorage.release(pieceIndex);
    }

    /**
     * Hands the current in-progress pieces to the new strategy so partly downloaded pieces keep
     * their state; the download queue is rebuilt unless the torrent is partial.
     */
    public void setDownloadStrategy(boolean isSequential) {
        synchronized (piecesMux) {
            Collection<Piece> piecesInProgress = downloadStrategy.getInProgress();
            downloadStrategy = isSequential
                    ? new SequentialDownloadStrategy(piecesInProgress)
                    : new LessPeersFirstStrategy(piecesInProgress);
            if (!torrent.isPartial()) {
                recalculatePiecesToDownload();
            }
        }
    }

    /**
     * Each piece has a 20-byte SHA-1 in the pieces string, which the ISO charset maps one char to
     * one byte. All pieces but the last use the torrent's piece length. The last one gets the
     * remainder: size 1000 with length 256 gives 4 pieces, the last 1000 % 256 = 232 bytes long.
     * An exact multiple gives a full-length last piece.
     */
    private List<Piece> createPieces(BitSet isComplete) {
        List<Piece> pieces = Lists.newArrayList();

        byte[] pieceSHAs = torrent.getPieces().getBytes(Torrent.ISO_CHARSET);

        int piecesCount = pieceSHAs.length / 20;

        for (int i = 0; i < piecesCount - 1; i++) {
            byte[] pieceHash = Arrays.copyOfRange(pieceSHAs, i * 20, (i + 1) * 20);
            Piece piece = new Piece(this, torrent.getPieceLength(), i, pieceHash);
            // setComplete is only called for pieces marked complete; others keep their initial
            // state.
            if (isComplete.get(i)) piece.setComplete(isComplete.get(i));
            pieces.add(piece);
        }
        byte[] pieceHash = Arrays.copyOfRange(pieceSHAs, (piecesCount - 1) * 20, piecesCount * 20);
        int lastPiecesLength = (int) (torrent.getSize() % torrent.getPieceLength());
        if (lastPiecesLength == 0) {
            lastPiecesLength = torrent.getPieceLength();
        }
        Piece lastPiece = new Piece(this, piecesCount - 1, pieceHash, lastPiecesLength);
        if (isComplete.get(piecesCount - 1)) lastPiece.setComplete(isComplete.get(piecesCount - 1));
        pieces.add(lastPiece);
        return Collections.unmodifiableList(pieces);
    }

    /**
     * Order matters: pieces must exist before FileStorage maps them, and
     * recalculatePiecesToDownload needs both the mapping and the pieces.
     */
    public void init(BitSet isComplete) throws UnsupportedEncodingException {
        if (torrent.getFiles() == null) {
            return;
        }
        synchronized (piecesMux) {
            pieces = createPieces(isComplete);
            bitField.or(isComplete);
            fileStorage.init(pieces);
            recalculatePiecesToDownload();
        }
    }

    /**
     * Reads bitField without the lock; e.g. 4 pieces with 0 and 2 done gives "1010".
     */
    public String getPiecesStatus() {
        StringBuilder sb = new StringBuilder(pieces.size());
        for (int i = 0; i < pieces.size(); i++) {
            sb.append(bitField.get(i) ? TRUE : FALSE);
        }
        return sb.toString();
    }

    /**
     * Returns the live set, not a copy, so callers see later changes.
     */
    public BitSet getBitField() {
        return bitField;
    }

    public void read(ByteBuffer buffer, int index) throws IOException {
        fileStorage.read(buffer, index);
    }

    public ByteBuffer read(int index, int offset, int length) throws IOException {
        return fileStorage.read(index, offset, length);
    }

    public void store(int index, int offset, ByteBuffer buffer) {
        fileStorage.write(index, offset, buffer);
    }

    public void deleteAllFiles() throws IOException {
        fileStorage.deleteAllFiles();
    }

    /**
     * Return the number of bytes completed in the selected pieces.
     * <p/>
     * <p>
     * Counts the length of every complete selected piece.
     * </p>
     */
    public long getDownloaded() {
        synchronized (piecesMux) {
            // Counts whole piece lengths: selected pieces of 256, 256 and 232 bytes with the first
            // and last complete give 488.
            if (cachedDownloadedSize < 0) {
                // Before init the result is 0 and nothing is cached.
                if (pieces.isEmpty()) return 0L;
                long downloaded = 0;
                for (Piece piece : selectedPieces) {
                    if (piece.isComplete()) downloaded += piece.getPieceLength();
                }
                cachedDownloadedSize = downloaded;
            }
            return cachedDownloadedSize;
        }
    }

    /**
     * Returns the total length of the selected pieces (bytes being downloaded).
     */
    public long getDownloadSize() {
        synchronized (piecesMux) {
            if (cachedToDownloadSize < 0) {
                if (pieces.isEmpty()) return 0L;
                long toDownload = 0;
                // Complete pieces are included, so this is the full size of the selection, not
                // what is left.
                for (Piece piece : selectedPieces) {
                    toDownload += piece.getPieceLength();
                }
                cachedToDownloadSize = toDownload;
            }
            return cachedToDownloadSize;
        }
    }

    public List<TorrentFileStatus> getTorrentFilesStatuses() {
        synchronized (piecesMux) {
            ImmutableList.Builder<TorrentFileStatus> builder = ImmutableList.builder();
            List<TorrentFile> torrentFiles = torrent.getFiles();
            if (torrentFiles != null) {
                for (int i = 0; i < torrentFiles.size(); i++) {
                    TorrentFile torrentFile = torrentFiles.get(i);
                    builder.add(new TorrentFileStatus(i, torrentFile.getPath(), torrentFile.getLength(),
                            getDownloadedForFile(i), filesToDownload.get(i)));
                }
            }
            return builder.build();
        }
    }

    /**
     * Sums only the part of each complete piece that maps into this file, so a piece spanning two
     * files counts partly toward each; callers hold piecesMux.
     */
    private long getDownloadedForFile(int fileIndex) {
        long completed = 0;
        Collection<PieceToFileMapping> piecesMappings = fileStorage.getAffectedPiecesMappings(fileIndex);
        for (PieceToFileMapping piecesMapping : piecesMappings) {
            if (pieces.get(piecesMapping.getPieceIndex()).isComplete()) {
                completed += piecesMapping.getLength();
            }
        }
        return completed;
    }

    /**
     * Return the piece blocks to be downloaded by a PeerConnection.
     * <p/>
     * <p>
     * In end game, unfinished blocks of in-progress pieces are handed out.
     * Otherwise the current piece is tried first, then other in-progress
     * pieces, and finally the download strategy.
     * </p>
     *
     * @param peerBits              The BitField of the peer requesting blocks to download.
     * @param pieceBlocksToGet      How many piece blocks we want to retrieve.
     * @param currentPieceIndex     The index of the piece the peer is currently working on, or -1.
     * @param alreadyReservedBlocks Blocks already in progress for this peer.
     * @return The piece blocks to be downloaded in this PeerConnection.
     */
    public Collection<PieceBlock> getBlocksToDownload(BitSet peerBits, int pieceBlocksToGet,
                                                      int currentPieceIndex, Collection<PieceBlock> alreadyReservedBlocks) {
        synchronized (piecesMux) {
            // A set, so a block returned twice by different pieces or steps is counted once.
            Collection<PieceBlock> reservedBlocks = new HashSet<PieceBlock>(pieceBlocksToGet);
            if (downloadStrategy.isEndGame()) {
                List<Piece> inProgress = new ArrayList<Piece>(downloadStrategy.getInProgress());
                // Shuffling spreads end-game peers over different pieces instead of all asking for
                // the same blocks.
                Collections.shuffle(inProgress);

                for (Piece piece : inProgress) {
                    // Asks only for the remaining count and passes the peer's own reservations so
                    // it is not handed blocks it already has in flight.
                    Collection<PieceBlock> pieceBlocks = piece.getUndoneBlocksToDownload(pieceBlocksToGet - reservedBlocks.size(),
                            alreadyReservedBlocks);
                    reservedBlocks.addAll(pieceBlocks);
                    if (reservedBlocks.size() >= pieceBlocksToGet) {
                        return reservedBlocks;
                    }
                }
                return reservedBlocks;
            }
            // Check if current pieces is in the requested set and if so, send it.
            if (currentPieceIndex > -1) {
                Piece current = pieces.get(currentPieceIndex);
                if (peerBits.get(current.getIndex()) && !current.isComplete() && current.hasUnRequestedBlocks()) {
                    Collection<PieceBlock> pieceBlocks = current.getNextBlocksToDownload(
                            pieceBlocksToGet - reservedBlocks.size());
                    reservedBlocks.addAll(pieceBlocks);
                }
                // Returns whatever the current piece gave, even fewer than asked, before looking
                // elsewhere.
                if (!reservedBlocks.isEmpty()) {
                    return reservedBlocks;
                }
            }
            // Check if peer contains on-going in-progress pieces
            for (Piece piece : downloadStrategy.getInProgress()) {
                if (peerBits.get(piece.getIndex()) && !piece.isComplete() && piece.hasUnRequestedBlocks()) {
                    Collection<PieceBlock> pieceBlocks = piece.getNextBlocksToDownload(
                            pieceBlocksToGet - reservedBlocks.size());
                    reservedBlocks.addAll(pieceBlocks);
                    // Stops at the first in-progress piece that yields blocks.
                    if (!reservedBlocks.isEmpty()) {
                        return reservedBlocks;
                    }
                }
            }
            // Do NonEndGameStrategy
            return downloadStrategy.getBlocksToDownload(peerBits, pieceBlocksToGet);
        }
    }

    /**
     * Hands the given blocks back to their pieces so they can be reserved again; takes no lock.
     */
    public void releasePieceBlocks(Set<PieceBlock> pieceBlocksToReturn) {
        for (PieceBlock pieceBlock : pieceBlocksToReturn) {
            pieces.get(pieceBlock.getPieceIndex()).releaseBlocks(pieceBlock);
        }
    }

    /**
     * Empty; the write pool already exists from the constructor.
     */
    public void start() {

    }

    /**
     * shutdownNow drops queued tasks and interrupts the worker. With the pool set to null, later
     * gotPieceBlock calls release their data unwritten, and writeQueueIsFull always returns true.
     */
    public void stop() {
        if (writeThreadPool != null) {
            writeThreadPool.shutdown();
            writeThreadPool.shutdownNow();
            writeThreadPool = null;
        }
    }

    /**
     * Queued on the write thread so the move never overlaps a block write; ignored after stop.
     */
    public void changeDownloadPath(final File newPath) {
        if (writeThreadPool != null) {
            writeThreadPool.submit(new Runnable() {
                @Override
                public void run() {
                    fileStorage.changeDownloadPath(newPath);
                }
            });
        }
    }

    public String getDownloadPath() {
        return fileStorage.getDownloadPath();
    }

    /**
     * Rehashes every piece from disk with one buffer of the piece length, reused for each piece.
     * The cache is invalidated first so releasePiece does not add onto an old total. Complete
     * pieces go through releasePiece, which sets their bits and updates the state file. The whole
     * state file is then rewritten from bitField.
     */
    public void recheck() {
        bitField.clear();

        synchronized (piecesMux) {
            cachedDownloadedSize = -1;
        }

        for (Piece piece : pieces) {
            piece.setComplete(false);
        }
        ByteBuffer buffer = ByteBuffer.allocate(torrent.getPieceLength());

        for (Piece piece : pieces) {
            piece.checkExistingData(buffer);
            if (piece.isComplete()) {
                releasePiece(piece);
            }
        }

        recalculatePiecesToDownload();
        synchronized (piecesMux) {
            cachedDownloadedSize = -1;
        }
        try (RandomAccessFile raf = new RandomAccessFile(
                new File(workingDir, torrent.getInfoHashString() + ".pieces"), "rw")) {
            // Packs bitField into bytes, one bit per piece.
            byte[] bitField = BitFieldRequest.toByteArray(pieces.size(), this.bitField);
            raf.write(bitField);
        } catch (IOException e) {
            LOGGER.error("Pieces file not found for saved torrent", e);
            eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
        }

    }

    /**
     * Same bit update as releasePiece, but I/O errors reach the caller instead of the event bus.
     */
    public void updatePieceStateFile(int index) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(
                new File(workingDir, torrent.getInfoHashString() + ".pieces"), "rw")) {
            raf.seek(index / 8);
            int piecesByte = raf.read();
            if (piecesByte == -1) {
                piecesByte = 0;
            }
            piecesByte |= 1 << (7 - index % 8);
            raf.seek(index / 8);
            raf.write(piecesByte);
        }
    }

    /**
     * The ByteBuf is released on every path: by WriteRunnable's finally block, or here when the
     * index is out of range or the engine is stopped. An out-of-range index also closes the
     * connection.
     */
    public void gotPieceBlock(PeerConnection peerConnection, PieceRequest pieceRequest) {
        if (writeThreadPool != null) {
            Piece piece = getPiece(pieceRequest.getIndex());
            if (piece != null) {
                writeThreadPool.submit(new WriteRunnable(piece, pieceRequest.getData(), pieceRequest.getBegin()));
            } else {
                LOGGER.error("Given piece is out of bounds. Bad peer.");
                peerConnection.close();
                pieceRequest.getData().release();
            }
        } else {
            pieceRequest.getData().release();
        }
    }

    public int getInProgressSize() {
        synchronized (piecesMux) {
            return this.downloadStrategy.getInProgressSize();
        }
    }

    /**
     * Changing the selection rebuilds the strategy's queue and invalidates both size caches.
     */
    public void setFilesToDownload(int fileIndex, boolean download) {
        synchronized (piecesMux) {
            filesToDownload.set(fileIndex, download);
            recalculatePiecesToDownload();
        }
    }

    public void setAllFilesToDownload(boolean download) {
        synchronized (piecesMux) {
            filesToDownload.set(0, torrent.getFiles().size(), download);
            recalculatePiecesToDownload();
        }
    }

    /**
     * For each selected file, every piece it maps to joins selectedPieces, and incomplete ones
     * also go to the strategy's download queue. A piece shared by a selected and a deselected file
     * is still selected. Both caches are invalidated because the selection changed.
     */
    private void recalculatePiecesToDownload() {
        synchronized (piecesMux) {
            Set<Piece> piecesToDownload = new HashSet<Piece>(bitField.cardinality());
            Set<Piece> pieces = new HashSet<Piece>(bitField.cardinality());
            for (int fileIndex = filesToDownload.nextSetBit(0); fileIndex >= 0; fileIndex = filesToDownload.nextSetBit(fileIndex + 1)) {
                Collection<PieceToFileMapping> piecesMappings = fileStorage.getAffectedPiecesMappings(fileIndex);
                for (PieceToFileMapping pieceToFileMapping : piecesMappings) {
                    int pieceIndex = pieceToFileMapping.getPieceIndex();
                    pieces.add(this.pieces.get(pieceIndex));
                    if (!this.pieces.get(pieceIndex).isComplete()) {
                        piecesToDownload.add(this.pieces.get(pieceIndex));
                    }
                }
                if (fileIndex == Integer.MAX_VALUE) {
                    break; // or (fileIndex+1) would overflow
                }
            }
            this.selectedPieces = pieces;
            downloadStrategy.rebuildToDownload(piecesToDownload);
            cachedToDownloadSize = -1;
            cachedDownloadedSize = -1;
        }
    }

    /**
     * A clone, so callers cannot change the selection without going through the setters.
     */
    public BitSet getFilesToDownload() {
        synchronized (piecesMux) {
            return (BitSet) filesToDownload.clone();
        }
    }

    /**
     * One char per file, e.g. 3 files with the middle one deselected give "101"; empty when there
     * is no file list.
     */
    public String getFilesToDownloadBinaryString() {
        synchronized (piecesMux) {
            String filesBinaryString = "";
            List<TorrentFile> files = torrent.getFiles();
            if (files != null) {

                StringBuilder sb = new StringBuilder(files.size());
                for (int i = 0; i < files.size(); i++) {
                    sb.append(filesToDownload.get(i) ? '1' : '0');
                }
                filesBinaryString = sb.toString();
            }
            return filesBinaryString;
        }
    }

    /**
     * Writes the ".torrent" file, then selects every file and runs init with an empty set so all
     * pieces start incomplete. Any failure is logged and posted rather than thrown.
     */
    public void saveTorrent() {
        synchronized (piecesMux) {
            try {
                try (FileOutputStream fos = new FileOutputStream(
                        new File(workingDir, torrent.getInfoHashString() + ".torrent"))) {
                    torrent.saveTorrent(fos);
                    assert torrent.getFiles() != null;
                    filesToDownload = new BitSet(torrent.getFiles().size());
                    filesToDownload.set(0, torrent.getFiles().size());
                    init(new BitSet());
                }
            } catch (InvalidBEncodingException | IOException e) {
                LOGGER.error("Torrent save error", e);
                eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
            }
        }
    }

    /**
     * A connection that gets true is parked until a WriteRunnable drains the queue. A stopped
     * engine also reports full and parks it.
     */
    public boolean writeQueueIsFull(PeerConnection peerConnection) {
        if (writeThreadPool == null || writeThreadPool.getQueue().size() > WRITE_QUEUE_MAXIMUM) {
            LOGGER.debug("Queue is full");
            synchronized (pendingConnections) {
                pendingConnections.add(peerConnection);
            }
            return true;
        }
        return false;
    }

    public boolean isSequential() {
        return downloadStrategy instanceof SequentialDownloadStrategy;
    }

    /**
     * Writes one block into its piece on the write thread. Blocks for an already complete piece,
     * such as duplicates in end game, are skipped. Once every block is present a CheckRunnable is
     * queued to verify the piece. The data buffer is released whatever happens.
     */
    private class WriteRunnable implements Runnable {

        private final Piece piece;
        private final ByteBuf data;
        private final int offset;

        public WriteRunnable(Piece piece, ByteBuf data, int offset) {
            this.piece = piece;
            this.data = data;
            this.offset = offset;
        }

        @Override
        public void run() {
            try {
                if (!piece.isComplete()) {
                    piece.write(data, offset);
                    if (piece.isAllBlocksComplete() && writeThreadPool != null) {
                        writeThreadPool.submit(new CheckRunnable(piece));
                    }
                    synchronized (pendingConnections) {
                        // Wakes every parked connection at once when the queue has fallen below
                        // the limit.
                        if (!pendingConnections.isEmpty() && writeThreadPool.getQueue().size() < WRITE_QUEUE_MAXIMUM) {
                            PeerConnection connection;
                            while ((connection = pendingConnections.poll()) != null) {
                                connection.proceedDownload();
                            }
                            LOGGER.info("Queue is free enough, waking up pending connections");
                        }
                    }
                }
            } catch (Throwable e) {
                LOGGER.error(String.format("Unknown Exception Piece=%d, Offset=%d", piece.getIndex(), offset), e);
                eventBus.post(new ExceptionEvent(torrent.getInfoHashString(), e));
            } finally {
                data.release();
            }
        }

        @Override
        public String toString() {
            return "WriteRunnable{" +
                    "piece=" + piece +
                    ", data=" + data +
                    ", offset=" + offset +
                    '}';
        }
    }

    /**
     * Verifies a fully written piece on the write thread, then releasePiece either marks it done
     * or clears its blocks for another try.
     */
    private class CheckRunnable implements Runnable, Prioritized {

        private final Piece piece;

        public CheckRunnable(Piece piece) {
            this.piece = piece;
        }

        @Override
        public void run() {
            piece.checkExistingData();
            releasePiece(piece);
        }

        @Override
        public String toString() {
            return "CheckRunnable{" +
                    "piece=" + piece +
                    '}';
        }

        @Override
        public long getPriority() {
            return 1;
        }
    }

}
