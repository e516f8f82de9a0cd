/*
 * Netty inbound handler for one peer of a BitTorrent-style torrent that turns each decoded
 * PeerRequest into changes to choke and interest flags, the peer's known pieces and the set of
 * blocks this connection has requested. Downloading runs from startDownload through
 * proceedDownload into requestNewBlocks, which fills free request slots from the storage engine.
 * Each accepted PIECE reply goes back to the storage engine and then triggers the next round of
 * requests. Metadata is fetched through the extended handshake and ut_metadata messages while the
 * network engine reports that metadata is still downloading, and startDownload runs once the last
 * metadata block is stored. When the peer chokes, or on an exception, unregistration or close, the
 * outstanding blocks are handed back to the storage engine; that set is guarded by its own monitor
 * because public methods read it too.
 */
package com.dalmeria.cattorrent.common.connection;

import com.google.common.eventbus.EventBus;
import com.google.common.io.Files;
import com.dalmeria.cattorrent.common.NetworkEngine;
import com.dalmeria.cattorrent.common.Piece;
import com.dalmeria.cattorrent.common.StorageEngine;
import com.dalmeria.cattorrent.common.events.ExceptionEvent;
import com.dalmeria.cattorrent.common.model.PieceBlock;
import com.dalmeria.cattorrent.common.protocol.peer.BitFieldRequest;
import com.dalmeria.cattorrent.common.protocol.peer.ChokeRequest;
import com.dalmeria.cattorrent.common.protocol.peer.ExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.HaveRequest;
import com.dalmeria.cattorrent.common.protocol.peer.InterestedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.NotInterestedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.PeerRequest;
import com.dalmeria.cattorrent.common.protocol.peer.PieceRequest;
import com.dalmeria.cattorrent.common.protocol.peer.Request;
import com.dalmeria.cattorrent.common.protocol.peer.RequestRequest;
import com.dalmeria.cattorrent.common.protocol.peer.UnChokeRequest;
import com.dalmeria.cattorrent.common.protocol.peer.extended.HandshakeExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.extended.MetadataExtendedRequest;
import com.dalmeria.cattorrent.common.protocol.peer.extended.PexExtendedRequest;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.concurrent.GuardedBy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Peer connection object. Process all downloading, upload, peers protocol stuff
 */
public class PeerConnection extends SimpleChannelInboundHandler<PeerRequest> {

    private static final Logger LOGGER = LoggerFactory.getLogger(PeerConnection.class);
    /**
     * Read once when the class loads; when true, logDebug appends lines to a per-peer file in the
     * working directory.
     */
    private final static boolean DEBUG = Boolean.parseBoolean(System.getProperty("debug.peer.connection", "false"));
    /**
     * Upper bound for blocksMax when a peer's extended handshake advertises a larger request
     * queue.
     */
    public final static int BLOCKS_MAX = 30;
    /**
     * Starts true, so gotRequest serves no blocks until gotInterested unchokes the peer.
     */
    private final AtomicBoolean choking = new AtomicBoolean(true); // клиент не пускает пира
    private final AtomicBoolean interested = new AtomicBoolean(false); // клиент не интересуется пиром
    /**
     * Starts true, so proceedDownload releases blocks instead of requesting them until an UNCHOKE
     * arrives.
     */
    private final AtomicBoolean peerChoking = new AtomicBoolean(true); // пир не пускает клиента
    private final AtomicBoolean peerInterested = new AtomicBoolean(false); // пир не интересуется клиентом

    /**
     * Blocks requested from this peer and not yet received, locked on itself; its size against
     * blocksMax bounds the requests in flight, and gotPiece accepts only blocks found here.
     */
    private final Set<PieceBlock> pieceBlocksInProgress = new HashSet<PieceBlock>();
    private final NetworkEngine networkEngine;
    private final String infoHash;
    /**
     * Default request window of 10, raised only by gotExtended and never above BLOCKS_MAX; it is
     * never lowered.
     */
    private int blocksMax = 10;
    private final ChannelTrafficShapingHandler trafficHandler;

    private String peerVersionString = "";
    /**
     * Extension name to the message id the peer advertised; putAll merges later handshakes into
     * it, and the ut_metadata id labels outgoing metadata requests.
     */
    private Map<String, Integer> extendedRequestTypes = new ConcurrentHashMap<String, Integer>();
    private final StorageEngine storageEngine;
    /**
     * Set once our handshake is written, so the first metadata request comes from whichever of
     * sendExtendedHandshake or gotExtended runs second.
     */
    private AtomicBoolean extendedHandshakeSent = new AtomicBoolean();

    private final ChannelHandlerContext ctx;
    /**
     * Fixed at construction from the remote address and used as a prefix for log messages.
     */
    private final String logHeader;
    private final EventBus eventBus;

    /**
     * Pieces the peer has announced; it only grows, through a BITFIELD merge or a HAVE bit.
     */
    @GuardedBy("bitField")
    private final BitSet bitField;
    /**
     * Assigned only when DEBUG is on; logDebug does not touch it otherwise.
     */
    private File debugFile;

    public PeerConnection(NetworkEngine networkEngine, String infoHash, ChannelHandlerContext ctx,
                          ChannelTrafficShapingHandler trafficShapingHandler, EventBus eventBus) {
        // With autoRelease true, Netty releases each message once channelRead0 returns.
        super(true);
        this.networkEngine = networkEngine;
        this.infoHash = infoHash;
        this.trafficHandler = trafficShapingHandler;
        this.storageEngine = networkEngine.getStorageEngine();
        this.ctx = ctx;
        logHeader = "Peer: " + ctx.channel().remoteAddress() + ". ";
        this.eventBus = eventBus;

        bitField = new BitSet();
        if (DEBUG) {
            debugFile = new File(System.getProperty("user.dir"), ctx.channel().remoteAddress().toString());
        }
    }

    /**
     * Sends block of file to peer
     *
     * @param index  piece of block
     * @param begin  offset of block
     * @param length length of block
     */
    private void sendBlock(int index, int begin, int length) {
        // A null piece means the request gets no reply and no error is reported.
        Piece piece = storageEngine.getPiece(index);

        if (piece != null) {
            try {
                ByteBuffer byteBuffer = piece.read(begin, length);

                // Unpooled.wrappedBuffer wraps the read ByteBuffer without copying it into a new
                // buffer.
                Request response = new PieceRequest(index, begin, Unpooled.wrappedBuffer(byteBuffer));

                // The write result is not observed, so a failed send is not logged here.
                ctx.writeAndFlush(response.toTransmit());
            } catch (FileNotFoundException e) {
                // Listed before IOException because it is a subclass; the two branches differ only
                // in log text, and both post an ExceptionEvent tagged with this torrent's
                // infoHash.
                LOGGER.error(logHeader + "File not found", e);
                eventBus.post(new ExceptionEvent(infoHash, e));
            } catch (IOException e) {
                LOGGER.error(logHeader + "File read error", e);
                eventBus.post(new ExceptionEvent(infoHash, e));
            }
        }
    }

    /**
     * Writes to channel HaveRequest for newly saved piece
     *
     * @param index index of the saved piece
     */
    public void haveNewPiece(final int index) {
        final Request request = new HaveRequest(index);

        try {
            // writeAndFlush returns before the write finishes, so failure can only be detected in
            // the listener.
            ChannelFuture channelFuture = ctx.writeAndFlush(request.toTransmit());
            channelFuture.addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    if (!future.isSuccess()) {
                        LOGGER.error("HaveRequest for {} piece on {} host failed", index, ctx.channel().remoteAddress());
                    }
                }
            });
        } catch (IOException e) {
            // Only the request is logged; the exception's stack trace is dropped.
            LOGGER.error(logHeader + "Can't perform toTransmit on " + request);
        }

    }

    /**
     * Writes to channel ChokeRequest
     *
     * @throws IOException
     */
    private void choke() throws IOException {
        // The flag is set before the message is written, so gotRequest stops serving at once.
        choking.set(true);
        final Request response = new ChokeRequest();
        ctx.writeAndFlush(response.toTransmit());
    }

    /**
     * Writes to channel UnChokeRequest
     *
     * @throws IOException
     */
    private void unChoke() throws IOException {
        // The flag is cleared first, so block requests that arrive right after are served.
        choking.set(false);
        final Request response = new UnChokeRequest();
        ctx.writeAndFlush(response.toTransmit());
    }

    /**
     * Writes to channel InterestedRequest
     *
     * @throws IOException
     */
    private void interested() throws IOException {
        interested.set(true);
        final Request interestedRequest = new InterestedRequest();
        ctx.writeAndFlush(interestedRequest.toTransmit());
    }

    private void notInterested() throws IOException {
        interested.set(false);
        final Request interestedRequest = new NotInterestedRequest();
        ctx.writeAndFlush(interestedRequest.toTransmit());
    }

    /**
     * Gate used on unchoke, bitfield and metadata completion: nothing is requested unless the
     * storage engine judges the peer's pieces useful.
     */
    private void startDownload() {
        if (storageEngine.isUsefulPeer(bitField)) {
            proceedDownload();
        }
    }

    /**
     * Does nothing while metadata is downloading or the engine is not started; otherwise it
     * declares interest and tops up requests.
     */
    public void proceedDownload() {

        try {
            if (!networkEngine.isDownloadingMetadata() && networkEngine.isStarted()) {
                // getAndSet sends Interested only when the flag goes from false to true, so
                // repeated calls send it once.
                if (!interested.getAndSet(true)) {
                    interested();
                }

                // A choking peer will not serve outstanding requests, so they are returned to the
                // storage engine for other connections.
                if (peerChoking.get()) {
                    synchronized (pieceBlocksInProgress) {
                        storageEngine.releasePieceBlocks(pieceBlocksInProgress);
                        pieceBlocksInProgress.clear();
                    }
                } else {
                    requestNewBlocks();
                }
            }
        } catch (IOException e) {
            logDebug("error");
            LOGGER.error(logHeader + "Request of new blocks failed", e);
        }
    }

    private void requestNewMetadataBlockIndex() throws IOException {
        if (extendedRequestTypes != null && extendedRequestTypes.containsKey("ut_metadata")) {

            int nextMetadataBlockIndex = networkEngine.getNextMetadataBlockIndex();
            final MetadataExtendedRequest metadataExtendedRequest = new MetadataExtendedRequest(0, nextMetadataBlockIndex, null, 0, extendedRequestTypes.get("ut_metadata"));

            LOGGER.debug(MarkerFactory.getMarker("METADATA"), "Requesting metadata block {}", nextMetadataBlockIndex);
            ctx.writeAndFlush(metadataExtendedRequest.toTransmit());
        }
    }

    /**
     * Writes to channel RequestRequests
     *
     * @throws IOException
     */
    private void requestNewBlocks() throws IOException {
        // A value of -1 tells getBlocksToDownload that no piece is currently in progress.
        int currentPiece = -1;
        logDebug("requestNewBlocks");

        synchronized (pieceBlocksInProgress) {
            if (!pieceBlocksInProgress.isEmpty()) {
                // HashSet iteration order is unspecified, so this is any in-progress block's
                // piece, passed as the current piece hint.
                PieceBlock next = pieceBlocksInProgress.iterator().next();
                currentPiece = next.getPieceIndex();
            }
            // Free request slots: with blocksMax 10 and 7 blocks in flight, 3 new blocks are
            // requested; with 10 in flight the else branch logs and sends nothing.
            int size = blocksMax - pieceBlocksInProgress.size();
            if (size > 0) {
                Collection<PieceBlock> newBlocksToDownload = storageEngine.getBlocksToDownload(bitField,
                        size, currentPiece, pieceBlocksInProgress);

                logDebug("got %d blocks to download, having %s, currentpiece=%d, inprogressSize=%d", newBlocksToDownload.size(), pieceBlocksInProgress, currentPiece, storageEngine.getInProgressSize());
                for (PieceBlock pieceBlock : newBlocksToDownload) {
                    // The byte offset is blockIndex times DEFAULT_BLOCK_LENGTH, so block 3 starts
                    // at 3 * DEFAULT_BLOCK_LENGTH; the length comes from the block itself.
                    final RequestRequest request = new RequestRequest(pieceBlock.getPieceIndex(), pieceBlock.getBlockIndex() * Piece.DEFAULT_BLOCK_LENGTH, pieceBlock.getBlockLength());
                    // Recorded before the write so gotPiece will accept the reply and a later
                    // release returns it.
                    pieceBlocksInProgress.add(pieceBlock);
                    logDebug("requesting %d:%d", pieceBlock.getPieceIndex(), pieceBlock.getBlockIndex());
                    // Writes are queued without flushing, and the single flush after the loop
                    // sends the batch together.
                    ctx.write(request.toTransmit());
                }
                ctx.flush();
            } else {
                logDebug("requesting 0 blocks");
            }
        }
    }

    /**
     * No-op unless DEBUG; it formats the pattern with String.format and appends one timestamped
     * line, and a write failure is logged but never thrown.
     */
    private void logDebug(String pattern, Object... values) {
        if (DEBUG) {
            // write to file debug info
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S").format(new Date());
            try {
                Files.append(date + ": " + String.format(pattern, values) + "\n", debugFile, Charset.defaultCharset());
            } catch (IOException e) {
                LOGGER.error("Cant write log to {}", debugFile.getAbsolutePath());
            }
        }
    }

    private void gotRequest(RequestRequest request) {
        // Requests with a negative begin, zero or negative length, or a length over
        // DEFAULT_BLOCK_LENGTH are dropped without reply; the index is checked only by getPiece in
        // sendBlock.
        if (request.getBegin() < 0 || request.getLength() <= 0 || request.getLength() > Piece.DEFAULT_BLOCK_LENGTH) {
            LOGGER.debug(logHeader + "Ignoring block request with begin {} and length {}", request.getBegin(), request.getLength());
            return;
        }
        // Served only while the peer is unchoked, and the upload counter then adds the requested
        // length.
        if (!choking.get()) {
            sendBlock(request.getIndex(), request.getBegin(), request.getLength());
            networkEngine.increaseUploadedCounter(request.getLength());
        }
    }

    private void gotPiece(PieceRequest pieceRequest) {
        boolean removed;

        // We should receive only requested blocks
        PieceBlock block = new PieceBlock(pieceRequest.getIndex(), pieceRequest.getBegin() / Piece.DEFAULT_BLOCK_LENGTH, pieceRequest.getData().readableBytes());

        synchronized (pieceBlocksInProgress) {
            // Only the removal is done under the lock, and the storage work below runs outside it.
            removed = pieceBlocksInProgress.remove(block);
        }

        // Blocks that were not requested, or that were released on choke, fail removal and are
        // dropped without counting or storing.
        if (removed) {
            logDebug("received %d:%d", pieceRequest.getIndex(), pieceRequest.getBegin() / pieceRequest.getData().capacity());

            networkEngine.increaseDownloadedCounter(pieceRequest.getData().readableBytes());
            storageEngine.gotPieceBlock(this, pieceRequest);

            // When the storage write queue is full, this reply does not trigger new requests; only
            // a later proceedDownload call resumes them.
            if (!storageEngine.writeQueueIsFull(this)) {
                proceedDownload();
            }
        }
    }

    private void gotUnChoke() {
        // The flag is cleared before startDownload, so proceedDownload takes the requesting
        // branch.
        peerChoking.set(false);
        startDownload();
    }

    private void gotChoke() {
        // The peer drops pending requests on choke, so ours are released at once.
        peerChoking.set(true);
        synchronized (pieceBlocksInProgress) {
            storageEngine.releasePieceBlocks(pieceBlocksInProgress);
            pieceBlocksInProgress.clear();
        }
    }

    private void gotBitField(BitFieldRequest request) {

        // OR keeps bits already set by HAVE messages that came before the bitfield.
        bitField.or(request.getBitField());


        // The storage engine's counters receive the merged bitfield before the download is tried.
        storageEngine.updateCounters(bitField);

        startDownload();
    }

    private void gotHaveRequest(HaveRequest haveRequest) {
        // Sets the announced piece bit.
        bitField.set(haveRequest.getIndex());
        synchronized (pieceBlocksInProgress) {
            // Only an idle connection is restarted here; a busy one continues from gotPiece. The
            // lock is reentrant, so requestNewBlocks can take it again.
            if (pieceBlocksInProgress.isEmpty()) {
                proceedDownload();
            }
        }
    }

    private void gotInterested() throws IOException {
        // Any Interested message unchokes the peer at once; NOT_INTERESTED only clears
        // peerInterested and never chokes.
        peerInterested.set(true);
        unChoke();
    }

    public void sendBitField() {
        // This local shadows the field and holds our own pieces, not the peer's.
        BitSet bitField = storageEngine.getBitField();
        int pieceCount = storageEngine.getPieceCount();
        // The bitfield is sent only when the piece count is known and at least one piece is held;
        // otherwise nothing is sent.
        if (pieceCount > 0 && !bitField.isEmpty()) {
            BitFieldRequest bitFieldRequest = new BitFieldRequest(bitField, pieceCount);
            try {
                ctx.writeAndFlush(bitFieldRequest.toTransmit());
            } catch (IOException e) {
                LOGGER.error(logHeader + "Error sending bitfield request");
            }
        }
    }

    public void sendExtendedHandshake() {
        try {
            // Built from the peer's IP address and our listening port.
            ExtendedRequest extendedRequest =
                    new HandshakeExtendedRequest(((InetSocketAddress) ctx.channel().remoteAddress()).getAddress(),
                            networkEngine.getAddress().getPort(), 0);
            LOGGER.debug("Sending extended handshake request {}", extendedRequest);
            ctx.writeAndFlush(extendedRequest.toTransmit());
            extendedHandshakeSent.set(true);

            // Если мы сначала получили extended handshake
            if (networkEngine.isDownloadingMetadata() && extendedRequestTypes != null && extendedRequestTypes.containsKey("ut_metadata")) {
                // The handshake is already queued at this point, so the metadata request follows
                // it on the wire.
                requestNewMetadataBlockIndex();
            }

        } catch (IOException e) {
            LOGGER.error(logHeader + "Error sending bitfield request");
        }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, PeerRequest msg) throws Exception {
        // The cast in each branch matches the message type; any type not listed falls to default
        // and is ignored.
        switch (msg.getType()) {
            case EXTENDED:
                gotExtended((ExtendedRequest) msg);
                break;
            case CHOKE:
                gotChoke();
                break;
            case UNCHOKE:
                gotUnChoke();
                break;
            case INTERESTED:
                gotInterested();
                break;
            case NOT_INTERESTED:
                peerInterested.set(false);
                break;
            case HAVE:
                gotHaveRequest((HaveRequest) msg);
                break;
            case BIT_FIELD:
                gotBitField((BitFieldRequest) msg);
                break;
            case REQUEST:
                gotRequest((RequestRequest) msg);
                break;
            case PIECE:
                gotPiece((PieceRequest) msg);
                break;
            default:
                break;
        }
    }

    private void gotExtended(ExtendedRequest extendedRequest) {
        // Local alias for BLOCKS_MAX, used to cap the peer's advertised request queue.
        final int requestQueueLimit = BLOCKS_MAX;

        if (extendedRequest instanceof HandshakeExtendedRequest) {
            final HandshakeExtendedRequest request = (HandshakeExtendedRequest) extendedRequest;

            LOGGER.debug("Got extended handshake request {}", extendedRequest);
            peerVersionString = request.getVersionString();
            // The map is merged rather than replaced, so ids from an earlier handshake stay unless
            // overwritten.
            extendedRequestTypes.putAll(request.getExtendedRequestTypes());

            // If we have our extended handshake sent already
            if (networkEngine.isDownloadingMetadata() && extendedRequestTypes.containsKey("ut_metadata")) {
                try {
                    networkEngine.suggestMetadataSize(request.getMetadataSize());

                    // If our handshake is not out yet, sendExtendedHandshake sends the first
                    // request instead.
                    if (extendedHandshakeSent.get()) {
                        requestNewMetadataBlockIndex();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (request.getRequestQueue() > blocksMax) {
                // With blocksMax 10, a request queue of 250 gives 30, a queue of 20 gives 20, and
                // a queue of 5 fails the test above and leaves 10.
                blocksMax = request.getRequestQueue() <= requestQueueLimit ? request.getRequestQueue() : requestQueueLimit;
            }
        } else if (extendedRequest instanceof PexExtendedRequest) {
            final PexExtendedRequest request = (PexExtendedRequest) extendedRequest;
            List<SocketAddress> addedPeers = request.getPeers();

            if (!addedPeers.isEmpty()) {
                // New peer addresses go to the network engine only when the list is non-empty.
                networkEngine.appendPeers(addedPeers);
            }

            try {
                // Each PEX message received is answered with a PEX message that lists no peers.
                PexExtendedRequest pexExtendedRequest = new PexExtendedRequest(Collections.<SocketAddress>emptyList());
                LOGGER.debug("Sending PEX {}", pexExtendedRequest);
                ctx.writeAndFlush(pexExtendedRequest.toTransmit());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (extendedRequest instanceof MetadataExtendedRequest) {
            final MetadataExtendedRequest request = (MetadataExtendedRequest) extendedRequest;

            LOGGER.debug(MarkerFactory.getMarker("METADATA"), "Got metadata block {} from {}", request.getPiece(), ctx.channel().remoteAddress());

            // In ut_metadata, type 1 carries block data; any other type is ignored here.
            if (request.getMetadataRequestType() == 1) {

                if (networkEngine.isDownloadingMetadata()) {
                    // Returns true once the metadata is complete; otherwise the next block index
                    // is requested from this same peer.
                    boolean metadataIsDone = networkEngine.putMetadataBlock(ByteBuffer.wrap(request.getBlock()), request.getPiece(), request.getTotalSize());

                    if (!metadataIsDone) {
                        try {
                            requestNewMetadataBlockIndex();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // startDownload reaches proceedDownload, which acts only once
                        // isDownloadingMetadata reports false.
                        startDownload();
                    }
                }

            }
        }
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        // Blocks are released before super.channelUnregistered, so nothing requested from a dead
        // channel stays reserved.
        synchronized (pieceBlocksInProgress) {
            storageEngine.releasePieceBlocks(pieceBlocksInProgress);
            pieceBlocksInProgress.clear();
        }
        super.channelUnregistered(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // Timeouts are logged at error level and any other cause at debug; every exception path
        // releases blocks and closes the channel.
        if (cause instanceof ReadTimeoutException) {
            LOGGER.error("Got timeout. Closing connection to host " + ctx.channel().remoteAddress());
            logDebug("timeout");
        } else {
            LOGGER.debug("Exception caught:", cause);
        }

        synchronized (pieceBlocksInProgress) {
            storageEngine.releasePieceBlocks(pieceBlocksInProgress);
            pieceBlocksInProgress.clear();
        }

        ctx.close();
    }

    /**
     * True while at least one requested block has not arrived.
     */
    public boolean isDownloadingFrom() {
        synchronized (pieceBlocksInProgress) {
            return !pieceBlocksInProgress.isEmpty();
        }
    }

    /**
     * Reports only the peer's interest, not whether blocks were actually sent.
     */
    public boolean isUploadingTo() {
        return peerInterested.get();
    }

    /**
     * Releases the outstanding blocks, then closes the channel; channelUnregistered will release
     * the now empty set again.
     */
    public void close() {
        synchronized (pieceBlocksInProgress) {
            storageEngine.releasePieceBlocks(pieceBlocksInProgress);
            pieceBlocksInProgress.clear();
        }

        ctx.close();
    }

    /**
     * Bytes per second over the traffic counter's last interval, or 0 when the shaping handler has
     * no counter.
     */
    public long getDownloadSpeed() {
        TrafficCounter trafficCounter = trafficHandler.trafficCounter();
        return trafficCounter != null ? trafficCounter.lastReadThroughput() : 0;
    }

    public long getUploadSpeed() {
        TrafficCounter trafficCounter = trafficHandler.trafficCounter();
        return trafficCounter != null ? trafficCounter.lastWriteThroughput() : 0;
    }

    public String getPeerVersionString() {
        return peerVersionString;
    }
}
