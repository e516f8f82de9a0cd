/*
 * Handles one peer's wire-protocol session on a Netty channel. channelRead0 hands each decoded
 * message to dispatchMessage, whose handlers update the choke and interest flags, the peer's piece
 * bitmap and the set of requested blocks, and call PieceManager to pick, submit, cancel or read
 * blocks. Downloading goes from requestPieces to requestBlocks: interest is sent once, and blocks
 * are requested only while the peer is not choking us. Outstanding blocks go back to storage on
 * choke, error, unregister or disconnect. Uploads use asynchronous storage reads that answer
 * through BlockReadCallback, and extension messages drive metadata fetching, peer exchange and the
 * per-connection request limit.
 */
package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.messages.Encodable;
import com.dalmeria.cattorrent.messages.BitFieldMessage;
import com.dalmeria.cattorrent.messages.HaveMessage;
import com.dalmeria.cattorrent.messages.InterestedMessage;
import com.dalmeria.cattorrent.messages.Message;
import com.dalmeria.cattorrent.messages.PeerMessage;
import com.dalmeria.cattorrent.messages.PieceMessage;
import com.dalmeria.cattorrent.messages.RequestMessage;
import com.dalmeria.cattorrent.messages.UnchokeMessage;
import com.dalmeria.cattorrent.client.state.StateManipulationException;
import com.dalmeria.cattorrent.extended.ExtendedHandshake;
import com.dalmeria.cattorrent.extended.MetadataMessage;
import com.dalmeria.cattorrent.extended.PeerExchangeMessage;
import com.dalmeria.cattorrent.model.Block;
import com.dalmeria.cattorrent.model.PeerInfo;
import com.google.common.eventbus.EventBus;
import com.google.common.io.FileWriteMode;
import com.google.common.io.Files;
import com.dalmeria.cattorrent.events.Failure;
import com.dalmeria.cattorrent.factory.PeerRegistry;
import com.dalmeria.cattorrent.metainfo.MetadataDownloader;
import com.dalmeria.cattorrent.metainfo.Torrent;
import com.dalmeria.cattorrent.piece.Piece;
import com.dalmeria.cattorrent.piece.PieceManager;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.io.File;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

public class PeerConnection extends SimpleChannelInboundHandler {

  private static final Logger log = LoggerFactory.getLogger(PeerConnection.class);
  /**
   * Per-peer event logging is on only when the JVM runs with the system property
   * debug.peer.connection set to true; logEvent then writes both to the logger and to a file for
   * this peer.
   */
  private static final boolean debugEnabled = Boolean.getBoolean("debug.peer.connection");

  /**
   * My status - if I am choking peer - peer can not download until I sent
   * unchoke.
   */
  private final AtomicBoolean amChoking = new AtomicBoolean(true);
  /**
   * Interested status - if i am interested in pieces that peer have.
   */
  private final AtomicBoolean interestedSent = new AtomicBoolean(false);
  /**
   * Peer choking status - if peer is choking me - i can not download
   * until unchoke received.
   */
  private final AtomicBoolean peerChoking = new AtomicBoolean(true);
  /**
   * Peer status - if peer interested in downloading pieces what i have (i can
   * send unchoke).
   */
  private final AtomicBoolean peerInterested = new AtomicBoolean(false);
  /**
   * Current requested blocks
   */
  private final Set<Block> blocksInProgress = new HashSet<>();
  /**
   * Counts requested blocks that have arrived and been handed to storage but not yet passed to
   * removeBlock; requestBlocks stops asking for more while it is 5 or above. It is read and
   * changed under the blocksInProgress lock.
   */
  private int nonProcessedBlocks = 0;
  /**
   * Maps extension names from the peer's extended handshake, such as ut_metadata and ut_pex, to
   * the message ids the peer chose; those ids are written into outgoing extension messages.
   */
  private final Map<String, Integer> peerExtensions = new ConcurrentHashMap<>();
  /**
   * Set once our extended handshake is written. The first metadata request is sent by whichever of
   * sendExtendedHandshake or handleExtended runs second, so it goes out regardless of which
   * handshake comes first.
   */
  private final AtomicBoolean handshakeSent
          = new AtomicBoolean();
  // Number of requested blocks for that connection.
  private int connectionBlocksMax = 10;
  // Text with client version.
  private String clientVersion = "";
  // Torrent storage
  private final PieceManager storage;
  private final Torrent torrent;
  private final ChannelHandlerContext context;
  private final String logPrefix;
  private final EventBus listener;
  private final int listenPort;
  /**
   * Pieces the remote peer announced through bitfield and have messages; every access locks on
   * this object.
   */
  private final BitSet peerBitField;
  private SimpleDateFormat dateFormat;

  /**
   * Points into a directory named after the info hash under the working directory, with the remote
   * address as file name and colons replaced by underscores; set only in debug mode.
   */
  private File logFile;

  public PeerConnection(PieceManager storage, Torrent torrent, ChannelHandlerContext context, EventBus listener,
          int listenPort) {
    // autoRelease is true, so Netty releases each inbound message, if it is reference counted,
    // once channelRead0 returns.
    super(true);
    this.storage = storage;
    this.torrent = torrent;
    this.context = context;
    this.logPrefix = "Peer: " + context.channel().remoteAddress() + ". ";
    this.listener = listener;
    this.listenPort = listenPort;

    // Each connection has own peer's storage bitmap.
    this.peerBitField = new BitSet();

    if (debugEnabled) {
      dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
      File dir = new File(System.getProperty("user.dir"), torrent.getInfoHashString());
      dir.mkdir();
      logFile = new File(dir, context.channel().remoteAddress().toString().replaceAll(":", "_"));
    }
  }

  /**
   * Serves an upload request only for a piece storage holds and marks complete; otherwise it
   * returns without a reply. The read runs asynchronously, and its bytes come back through
   * BlockReadCallback, which sends them as a piece message.
   */
  private void readBlock(int index, int begin, int length) {
    Piece piece = storage.getPiece(index);
    if (piece == null || !piece.isComplete()) {
      return;
    }
    storage.scheduleRead(index, begin, length, new BlockReadCallback(index, begin));
  }

  /**
   * Called on reception of the remote peer's bitfield.
   *
   * @param message with the peer's bitfield
   */
  private void handleBitField(BitFieldMessage message) {
    logEvent("Got bitField %s", message.getBitField());
    // The incoming bitfield is ORed in, so pieces already learned from have messages are kept;
    // availability is reported to storage under the same lock.
    synchronized (peerBitField) {
      peerBitField.or(message.getBitField());
      storage.addAvailability(peerBitField);
    }
    requestIfInteresting();
  }

  /**
   * Handles three extension messages: the extended handshake records client version, extension ids
   * and queue size and may start metadata fetching; peer exchange feeds addresses to the registry
   * and answers with an empty list; metadata messages carry info blocks.
   */
  private void handleExtended(PeerMessage message) {
    if (message instanceof ExtendedHandshake) {
      ExtendedHandshake handshake = (ExtendedHandshake) message;
      log.debug("Got extended handshake request {}", message);
      logEvent("Got extended handshake request");
      this.clientVersion = handshake.getVersionString();
      this.peerExtensions.putAll(handshake.getExtendedRequestTypes());
      // Metadata is fetched only while the torrent info is unknown and the peer supports
      // ut_metadata; if our handshake has not been written yet, sendExtendedHandshake issues the
      // first request instead.
      if (torrent.hasNoInfo() && peerExtensions.containsKey("ut_metadata")) {
        try {
          if (handshakeSent.get()) {
            requestMetadataBlock();
          }
        } catch (IOException ex) {
          log.error("RequestNewMetadataBlock error", ex);
        }
      }

      // Raises the per-connection request limit to the peer's advertised queue size, capped at 30
      // and never lowered: a queue size of 250 gives 30, 20 gives 20, and 5 keeps the default 10.
      if (handshake.getRequestQueueSize() > this.connectionBlocksMax) {
        this.connectionBlocksMax = handshake.getRequestQueueSize() <= 30
                ? handshake.getRequestQueueSize() : 30;
      }
    } else if (message instanceof PeerExchangeMessage) {
      List<SocketAddress> peers = ((PeerExchangeMessage) message).getPeers();
      logEvent("Got extended handshake request with %d peers", peers.size());
      if (!peers.isEmpty()) {
        // The registry comes from a channel attribute; new candidates are added and more
        // connections are tried at once.
        PeerRegistry registry = context.channel().attr(PeerRegistry.REGISTRY_KEY).get();
        registry.addCandidates(peers);
        registry.connectMorePeers();
      }
      try {
        // Replies with an empty peer-exchange message addressed with the id the peer gave for
        // ut_pex.
        PeerExchangeMessage out = new PeerExchangeMessage(Collections.emptyList(), peerExtensions.get("ut_pex"));
        log.debug("Sending PEX {}", out);
        context.writeAndFlush(out.encode());
      } catch (IOException ex) {
        log.error("RequestPEX error", ex);
      }
    } else if (message instanceof MetadataMessage) {
      MetadataMessage metadata = (MetadataMessage) message;
      log.debug(MarkerFactory.getMarker("METADATA"), "Got metadata block {} from {}", metadata.getPiece());
      logEvent("Got metadata block %d", metadata.getPiece());
      // Only message type 1 is handled, and only while the info is still unknown. When storage
      // accepts the block and returns true, normal piece requesting starts; otherwise the next
      // metadata block is asked for. Errors are also posted as a Failure on the event bus.
      if (metadata.getMsgType() == 1 && this.torrent.hasNoInfo()) {
        try {
          if (this.storage.acceptDownloadedBlock(ByteBuffer.wrap(metadata.getData()), metadata.getPiece(),
                  metadata.getTotalSize())) {
            requestIfInteresting();
          } else {
            requestMetadataBlock();
          }
        } catch (StateManipulationException | IOException ex) {
          log.error("RequestNewMetadataBlock error", ex);
          listener.post(new Failure("Metadata downloading error", ex));
        }
      }
    }
  }

  private void handleHave(HaveMessage message) {
    logEvent("Got haveRequest %d", message.getPieceIndex());
    // Marks the single announced piece. New blocks are requested only if nothing is outstanding on
    // this connection, so a have does not add to a running request batch.
    synchronized (peerBitField) {
      peerBitField.set(message.getPieceIndex());
    }
    synchronized (blocksInProgress) {
      if (blocksInProgress.isEmpty()) {
        requestPieces();
      }
    }
  }

  /**
   * Called when a block of data from the remote peer has arrived. Returns
   * silently if we received an unrequested block. Otherwise, submits the
   * block to the storage.
   *
   * @param message with payload
   */
  // check block data arrival expectation (received only requested blocks)
  private void handlePiece(PieceMessage message) {
    // Rebuilds the block key to match it against outstanding requests: piece index, begin divided
    // by the 16 KiB block size, and payload length. For example, begin 32768 gives block index 2.
    Block receivedBlock = new Block(message.getIndex(),
            message.getBegin() / (16 * 1024), message.getBlock().capacity());
    boolean expectedBlock;
    synchronized (blocksInProgress) {
      expectedBlock = blocksInProgress.contains(receivedBlock);
      if (expectedBlock) {
        nonProcessedBlocks++;
      }
    }

    // Unrequested blocks are dropped silently. For an expected block nonProcessedBlocks was
    // already raised under the lock; if storage refuses it, removeBlock takes out both the
    // in-progress entry and that count.
    if (expectedBlock) {
      logEvent("received %d:%d", message.getIndex(), message.getBegin() / message.getBlock().capacity());

      if (!storage.submitBlock(message, this)) {
        // Remove block from in progress because submit failed
        removeBlock(receivedBlock);
      }
    }
  }

  private void handleRequest(RequestMessage message) {
    logEvent("Got piece request for %d/%d", message.getIndex(), message.getBegin() / (16 * 1024));
    // Requests over 128 KiB are ignored, as are all requests while we choke the peer; nothing is
    // sent back in either case.
    if (message.getLength() > 128 * 1024) {
      return;
    }
    if (amChoking.get()) {
      return;
    }
    readBlock(message.getIndex(), message.getBegin(), message.getLength());
  }

  /**
   * postfix is a String.format pattern. The line is appended to logFile with a timestamp and also
   * logged at info level; a failed file write is only logged.
   */
  private void logEvent(String postfix, Object... args) {
    if (debugEnabled) {
      String time = dateFormat.format(new Date());
      try {
        Files.asCharSink(logFile, Charset.defaultCharset(),
                FileWriteMode.APPEND)
                .write(time + ": " + String.format(postfix, args) + "\n");
      } catch (IOException e) {
        log.error("Cant write log to {}", logFile.getAbsolutePath());
      }
      log.info("{}: {}\n", time, String.format(postfix, args));
    }
  }

  /**
   * Stop choking the peer and send unchoke.
   */
  private void sendUnchoke() throws IOException {
    // The flag is cleared before the message is written, so handleRequest serves requests from the
    // moment the unchoke is sent.
    amChoking.set(false);
    Encodable unchoke = new UnchokeMessage();
    context.writeAndFlush(unchoke.encode());
  }

  private void sendInterested() throws IOException {
    interestedSent.set(true);
    Encodable interestedRequest = new InterestedMessage();
    context.writeAndFlush(interestedRequest.encode());
  }

  /**
   * Asks storage under the bitfield lock whether the peer has any piece we lack; if so, it goes
   * through requestPieces, which also handles interest and choke state.
   */
  private void requestIfInteresting() {
    boolean hasAnythingToGetFromThatPeer;
    synchronized (peerBitField) {
      hasAnythingToGetFromThatPeer = storage.hasMissingPiece(peerBitField);
    }
    if (hasAnythingToGetFromThatPeer) {
      requestPieces();
    }
  }

  private void requestMetadataBlock() throws IOException {
    // Returns without sending when the peer gave no ut_metadata id or storage has no pending
    // metadata download. Otherwise the downloader hands out the next piece index, which is sent in
    // a type 0 metadata message without data.
    if (peerExtensions == null || !peerExtensions.containsKey("ut_metadata")) {
      return;
    }
    MetadataDownloader d = storage.getPendingDownload();
    if (d == null) {
      return;
    }
    int piece = d.takeNextPieceIndex();
    MetadataMessage out = new MetadataMessage(0, piece, null, 0, peerExtensions.get("ut_metadata"));
    log.debug(MarkerFactory.getMarker("METADATA"), "Requesting metadata block {}", piece);
    context.writeAndFlush(out.encode());
  }

  /**
   * Request new blocks from the peer.
   */
  private void requestBlocks() throws IOException {
    logEvent("requestNewBlocks");
    // Runs entirely under the blocksInProgress lock and takes the peerBitField lock inside it, so
    // code needing both must take them in this order. Picking continues with the piece of an
    // arbitrary outstanding block, or -1 when none is outstanding.
    synchronized (blocksInProgress) {
      int currentPiece = -1;
      if (!blocksInProgress.isEmpty()) {
        currentPiece = blocksInProgress.iterator().next().getPieceIndex();
      }

      int writeQueueSize = storage.getQueueSize();

      // Skips when fewer than 10 slots remain after the storage write queue and outstanding blocks
      // are subtracted, unless nothing is outstanding. With the default limit 10, any outstanding
      // block stops new requests; with limit 30, queue 0 and 10 outstanding, 30-0-10=20 lets
      // another batch go out.
      if (connectionBlocksMax - writeQueueSize - blocksInProgress.size() < 10
              && !blocksInProgress.isEmpty()) {
        logEvent("Cancelled asking for new pieces because "
                + "connectionBlocksMax %d, writeQueueSize %d, pieceBlocksInProgress.size() %d",
                connectionBlocksMax, writeQueueSize, blocksInProgress.size());
        return;
      }

      // Also pauses while 5 or more received blocks still wait to be processed by storage.
      if (nonProcessedBlocks < 5) {
        Collection<Block> blocks;
        synchronized (peerBitField) {
          // Asks storage for up to 10 blocks and passes the current outstanding set along.
          blocks = storage.pickBlocks(peerBitField, currentPiece, 10, blocksInProgress);
        }
        logEvent("got %d blocks to download, currentpiece=%d, inprogressSize=%d, blocks in progress=%s",
                blocks.size(), currentPiece, storage.getSelectedCount(), blocksInProgress);

        for (Block b : blocks) {
          // Each request is written without a flush and recorded as in progress, and one flush
          // after the loop sends the whole batch. The wire offset is blockIndex * 16384, the
          // inverse of the key built in handlePiece.
          RequestMessage out = new RequestMessage(b.getPieceIndex(), b.getBlockIndex() * 16 * 1024, b.getLength());
          blocksInProgress.add(b);
          logEvent("requesting %d:%d", b.getPieceIndex(), b.getBlockIndex());
          context.write(out.encode());
        }
        context.flush();
      } else {
        logEvent("Cancelled asking for new pieces because non-processed blocks are %d",
                nonProcessedBlocks);
      }
    }
  }

  /**
   * Called when the peer is no longer choking us. Requests blocks if the peer
   * has pieces we miss.
   */
  private void handleUnchoke() {
    logEvent("Got unchoke");
    peerChoking.set(false);
    requestIfInteresting();
  }

  /**
   * Called when the peer chokes us. Cancels all blocks in progress.
   */
  private void handleChoke() {
    logEvent("Got choke");
    // All outstanding requests go back to storage and are forgotten, and the processing count is
    // reset with them.
    peerChoking.set(true);
    synchronized (blocksInProgress) {
      storage.cancelBlocks(blocksInProgress);
      blocksInProgress.clear();
      nonProcessedBlocks = 0;
    }
  }

  private void handleInterested() throws IOException {
    // Every interested message unchokes the peer at once, which lets handleRequest start serving
    // its requests.
    this.peerInterested.set(true);
    sendUnchoke();
  }

  private TrafficCounter getTrafficCounter() {
    ChannelTrafficShapingHandler handler
            = (ChannelTrafficShapingHandler) context.pipeline().get("channelTrafficCounter");
    return handler != null ? handler.trafficCounter() : null;
  }

  /**
   * requestNewBlocks or interest if need.
   */
  public void requestPieces() {
    try {
      if (torrent.hasNoInfo() || !context.channel().isOpen()) {
        return;
      }
      if (!interestedSent.getAndSet(true)) {
        sendInterested();
      }
      if (peerChoking.get()) {
        synchronized (blocksInProgress) {
          storage.cancelBlocks(blocksInProgress);
          blocksInProgress.clear();
          nonProcessedBlocks = 0;
        }
      } else {
        requestBlocks();
      }
    } catch (IOException ex) {
      logEvent("error");
      log.error(logPrefix + "Request of new blocks failed", ex);
    }
  }

  /**
   * Tell peer, that I have piece.
   *
   * @param pieceIndex - index of piece
   */
  public void sendHave(int pieceIndex) {
    final Encodable haveRequest = new HaveMessage(pieceIndex);
    try {
      // The write completes asynchronously; the listener only logs a failed delivery at debug
      // level.
      context.writeAndFlush(haveRequest.encode())
              .addListener(new ChannelFutureListener() {

                public void logHaveFailure(ChannelFuture future) {
                  if (!future.isSuccess()) {
                    log.debug("HaveRequest for {} piece on {} host failed",
                            pieceIndex, context.channel().remoteAddress());
                  }
                }

                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                  logHaveFailure(future);
                }
              });
    } catch (IOException ex) {
      log.error(logPrefix + "Can't perform toTransmit on " + haveRequest);
    }
  }

  /**
   * Removes one block from the in-progress set and lowers nonProcessedBlocks by one under the
   * lock; handlePiece calls it when storage refuses a submitted block.
   */
  public void removeBlock(Block b) {
    synchronized (blocksInProgress) {
      blocksInProgress.remove(b);
      nonProcessedBlocks--;
    }
  }

  /**
   * Dispatches a received message to its handler.
   *
   * @param ctx - stream context.
   * @param message - message from client.
   * @throws Exception - if something happened.
   */
  protected void dispatchMessage(ChannelHandlerContext ctx, Message message) throws Exception {
    // Any type not listed is ignored; NOT_INTERESTED only clears the peer's interest flag.
    switch (message.getType()) {
      case EXTENDED:
        handleExtended((PeerMessage) message);
        break;
      case CHOKE:
        handleChoke();
        break;
      case UNCHOKE:
        handleUnchoke();
        break;
      case INTERESTED:
        handleInterested();
        break;
      case NOT_INTERESTED:
        this.peerInterested.set(false);
        break;
      case HAVE:
        handleHave((HaveMessage) message);
        break;
      case BIT_FIELD:
        handleBitField((BitFieldMessage) message);
        break;
      case REQUEST:
        handleRequest((RequestMessage) message);
        break;
      case PIECE:
        handlePiece((PieceMessage) message);
        break;
      default:
        break;
    }
  }

  public void addCloseListener(GenericFutureListener<? extends Future<? super Void>> listener) {
    context.channel().closeFuture().addListener(listener);
  }

  /**
   * Send bitfield from your memory.
   */
  public void sendBitField() {
    // Sent only when the torrent's piece count is known and at least one piece is held, so a
    // connection with nothing to offer sends no bitfield.
    BitSet bitfield = storage.getBitfield();
    int haveSize = torrent.getPieceCount();
    if (haveSize > 0 && !bitfield.isEmpty()) {
      Encodable message = new BitFieldMessage(bitfield, haveSize);
      try {
        context.writeAndFlush(message.encode());
      } catch (IOException ex) {
        log.error(logPrefix + "Error sending bitfield request");
      }
    }
  }

  public void sendExtendedHandshake() {
    try {
      // The handshake carries the peer's IP and our listen port. handshakeSent is set after the
      // write is issued, and a metadata request follows at once if the peer's extensions have
      // already arrived.
      PeerMessage out = new ExtendedHandshake(((InetSocketAddress) context.channel().remoteAddress()).getAddress(),
              this.listenPort, 0);
      log.debug("Sending extended handshake request {}", out);
      logEvent("Sending extended handshake request");
      context.writeAndFlush(out.encode());
      handshakeSent.set(true);
      if (torrent.hasNoInfo() && this.peerExtensions != null
              && this.peerExtensions.containsKey("ut_metadata")) {
        requestMetadataBlock();
      }
    } catch (IOException ex) {
      log.error(logPrefix + "Error sending bitfield request");
    }
  }

  @Override
  protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
    dispatchMessage(ctx, (Message) msg);
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    logEvent("Channel unregistered");
    // Returns outstanding blocks to storage when the channel is unregistered, so they can be
    // picked again for other connections.
    synchronized (this.blocksInProgress) {
      storage.cancelBlocks(blocksInProgress);
      blocksInProgress.clear();
      nonProcessedBlocks = 0;
    }
    super.channelUnregistered(ctx);
  }

  public void disconnect() {
    // Same cleanup as on unregister, followed by closing the channel.
    synchronized (this.blocksInProgress) {
      storage.cancelBlocks(blocksInProgress);
      blocksInProgress.clear();
      nonProcessedBlocks = 0;
    }
    context.close();
  }

  public PeerInfo getStats() {
    long reads = 0;
    long writes = 0;
    // Both throughput values stay 0 when the pipeline has no traffic counter.
    TrafficCounter counter = getTrafficCounter();
    if (counter != null) {
      reads = counter.lastReadThroughput();
      writes = counter.lastWriteThroughput();
    }
    return new PeerInfo((InetSocketAddress) context.channel().remoteAddress(), reads, writes, this.clientVersion);
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
    // Read timeouts are logged at debug level, other exceptions at error; in both cases
    // outstanding blocks return to storage and the channel is closed.
    synchronized (this.blocksInProgress) {
      if (cause instanceof ReadTimeoutException) {
        log.debug("Got timeout. Closing connection to host " + ctx.channel().remoteAddress());
        logEvent("timeout (requested blocks %s)", blocksInProgress);
      } else {
        logEvent("Exception %s", cause);
        log.error("Exception caught:", cause);
      }

      storage.cancelBlocks(blocksInProgress);
      blocksInProgress.clear();
      nonProcessedBlocks = 0;
    }
    ctx.close();
  }

  /**
   * Holds the piece index and byte offset of one upload request so the asynchronous storage read
   * can send the bytes back on this connection.
   */
  public class BlockReadCallback {

    final int pieceIndex;
    final int blockOffset;

    BlockReadCallback(int pieceIndex, int blockOffset) {
      this.pieceIndex = pieceIndex;
      this.blockOffset = blockOffset;
    }

    public void sendBlock(ByteBuffer block) {
      try {
        // A null buffer is only logged and no piece is sent. An encoding failure is logged and
        // posted as a Failure keyed by the info hash.
        if (block != null) {
          Encodable out = new PieceMessage(pieceIndex, blockOffset, block);
          context.writeAndFlush(out.encode());
        } else {
          log.error(logPrefix + "StorageEngine.readAsync returned null");
        }
      } catch (IOException e) {
        log.error(logPrefix + "Send block error", e);
        listener.post(new Failure(torrent.getInfoHashString(), e));
      }
    }
  }
}
