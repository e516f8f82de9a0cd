/*
 * Talks to one UDP tracker. A datagram channel is bound to a port the OS picks, and once bound the
 * event loop calls run every second. run sends a connect request when no valid connection id is
 * held and an announce otherwise. UdpResponseHandler matches replies by transaction id: it stores
 * the connection id and announces at once, or passes announced peers to PeerManager.
 * TrackerBackoff keeps this state and writes the next-attempt time into the shared Tracker status,
 * which gates run between retries and announce intervals.
 */
package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.model.RequestStatus;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.cattorrent.piece.PeerManager;
import com.dalmeria.cattorrent.common.protocol.ProtocolException;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is an UDP client for UDP trackers.
 */
class UdpTracker implements TrackerClient {

  protected static final Logger log = LoggerFactory.getLogger(TrackerClient.class);
  private PeerManager peerManager;
  private Channel channel;
  protected final byte[] infoHash;
  private final byte[] peerId;
  private long downloaded = 0;
  private long left = 0;
  private final Tracker status;
  private TrackerBackoff backoff = new TrackerBackoff();
  private ScheduledFuture<?> announceTimer;
  /**
   * Cleared by stop so run does nothing afterwards; volatile makes the write visible to the thread
   * that runs the timer.
   */
  private volatile boolean running = true;
  private final InetSocketAddress localAddress;
  private final URI trackerUri;
  private final String trackerHost;
  protected final int trackerPort;
  private long uploaded;

  UdpTracker(PeerManager peerManager, String tracker, byte[] infoHash,
          byte[] peerId, InetAddress address, int port, final EventLoopGroup group) throws URISyntaxException {
    this.peerManager = peerManager;
    this.infoHash = infoHash;
    this.peerId = peerId;
    this.localAddress = new InetSocketAddress(address, port);
    this.trackerUri = new URI(tracker);
    this.trackerHost = this.trackerUri.getHost() == null ? "127.0.0.1" : this.trackerUri.getHost();
    if (this.trackerUri.getPort() == -1) {
      this.trackerPort = 80;
    } else {
      this.trackerPort = this.trackerUri.getPort();
    }
    uploaded = 0;

    // The next attempt starts at -1, so the first run is due as soon as the channel is bound.
    status = new Tracker(trackerUri, RequestStatus.NONE, 0, -1L);

    final UdpResponseHandler responseHandler = new UdpResponseHandler();
    new Bootstrap()
            .group(group)
            .channel(NioDatagramChannel.class)
            .handler(new ChannelInitializer() {

              protected void addHandler(DatagramChannel ch) {
                ch.pipeline().addLast(responseHandler);
              }

              @Override
              protected void initChannel(Channel ch) throws Exception {
                addHandler((DatagramChannel) ch);
              }
            }).bind(0).addListener(new ChannelFutureListener() {
      // Only after a successful bind are the channel stored and the one-second timer started; a
      // failed bind leaves the tracker idle with no timer.
      void onBound(ChannelFuture future) {
        if (future.isSuccess()) {
          channel = future.channel();
          announceTimer = group.scheduleAtFixedRate(UdpTracker.this, 0, 1, TimeUnit.SECONDS);
        }
      }

      @Override
      public void operationComplete(ChannelFuture future) throws Exception {
        onBound(future);
      }
    });
  }

  private void onPeersReceived(Collection<SocketAddress> peers) {
    status.setStatus(RequestStatus.OK);
    status.setPeerCount(peers.size());
    peerManager.addAddresses(peers);
  }

  private void sendAnnounce() {
    log.info("{}: Sending announce request", trackerUri);
    // The announce reports the bytes left from PeerManager and the configured listen port, not the
    // UDP socket's port. A fresh transaction id replaces the stored one, so only the reply to this
    // latest request is accepted.
    left = peerManager.getLeft();
    AnnounceRequest udpRequest = new AnnounceRequest(
            backoff.getConnectionId(),
            backoff.newTransactionId(),
            infoHash,
            peerId,
            downloaded,
            left,
            uploaded,
            2,
            localAddress.getPort());

    // The retry is scheduled before sending; if no reply arrives, run announces again after the
    // backoff, 30 s after the first attempt.
    backoff.scheduleAnnounceRetry();
    this.channel.writeAndFlush(
            new DatagramPacket(
                    udpRequest.encode(),
                    new InetSocketAddress(trackerHost, trackerPort))
    );
  }

  private void sendConnect() {
    log.debug("{}: Sending connect request", trackerUri);
    // Connect attempts stop growing at 8, so connect retries back off from 30 s up to at most
    // 15·2^8 = 3840 s.
    backoff.scheduleConnectRetry();
    status.setStatus(RequestStatus.REQUESTING);
    channel.writeAndFlush(
            new DatagramPacket(
                    new ConnectRequest(backoff.newTransactionId()).encode(),
                    new InetSocketAddress(trackerHost, trackerPort)));
  }

  @Override
  public void stop() {
    this.running = false;
    // Cancels the repeating timer and closes an active channel, nulling both references; the
    // cleared running flag already makes run skip.
    if (announceTimer != null && !announceTimer.isDone()) {
      announceTimer.cancel(true);
      announceTimer = null;
    }
    if (channel != null && channel.isActive()) {
      channel.close();
      channel = null;
    }
  }

  @Override
  public Tracker getStatus() {
    return status;
  }

  @Override
  public void run() {
    // Acts only while running, bound and past the next-attempt time. A connection id that is
    // absent or older than 60 s leads to a new connect first.
    if (this.running && channel != null && backoff.isRetryDue()) {
      if (backoff.isConnectionValid()) {
        sendAnnounce();
      } else {
        sendConnect();
      }
    }
  }

  private class TrackerBackoff {

    private int transactionId;
    private long connectionId;
    private long connectionTime;
    int connectAttempts = 0;
    int announceAttempts = 0;

    private long computeRetryTime(int attemps) {
      // The delay is 15·2^attempts seconds: 1 attempt gives 30 s and 3 give 120 s.
      return System.currentTimeMillis() + TimeUnit.SECONDS.toMillis((1 << attemps) * 15);
    }

    /**
     * Clears the ids and attempt counters and sets the next attempt interval seconds from now;
     * with 0, the next run may act at once.
     */
    void resetAndWait(int interval) {
      transactionId = 0;
      connectionId = 0L;
      connectionTime = 0L;
      connectAttempts = 0;
      announceAttempts = 0;
      status.setNextAttempt(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(interval));
    }

    void setConnectionId(long connectionId) {
      this.connectionId = connectionId;
      connectionTime = System.currentTimeMillis();
    }

    boolean isRetryDue() {
      return status.getNextAttempt() < System.currentTimeMillis();
    }

    boolean isConnectionValid() {
      // A connection id is usable only while positive and received less than 60 seconds ago.
      return connectionId > 0 && connectionTime + 60000 > System.currentTimeMillis();
    }

    int getTransactionId() {
      return transactionId;
    }

    int newTransactionId() {
      // Draws a new id from the shared SecureRandom and keeps it for matching the reply.
      return transactionId = random.nextInt();
    }

    long getConnectionId() {
      return connectionId;
    }

    void scheduleAnnounceRetry() {
      announceAttempts++;
      status.setNextAttempt(computeRetryTime(announceAttempts));
    }

    void scheduleConnectRetry() {
      if (connectAttempts < 8) {
        connectAttempts++;
      }
      status.setNextAttempt(computeRetryTime(connectAttempts));
    }
  }

  private class UdpResponseHandler extends SimpleChannelInboundHandler {

    protected void handlePacket(ChannelHandlerContext context, DatagramPacket packet) throws Exception {
      ByteBuf data = packet.content();
      // The action code is read with an absolute getInt, so the buffer's reader index is unchanged
      // when it is handed to the response parser.
      int action = data.getInt(0);
      if (action == 0) {//Connect       
        try {
          ConnectResponse udpResponse = new ConnectResponse(data);
          // Replies with another transaction id belong to an older or foreign request and are
          // dropped.
          if (udpResponse.getTransactionId() != backoff.getTransactionId()) {
            return;
          }

          // resetAndWait zeroes the connection id, so it must run before setConnectionId; the
          // announce then uses the new id with a fresh transaction id.
          backoff.resetAndWait(0);
          backoff.setConnectionId(udpResponse.getConnectionId());
          log.debug("{}: Got connect reply with connectionId = {}",
                  trackerHost, backoff.getConnectionId());
          sendAnnounce();
        } catch (ProtocolException ex) {
          log.error("{}: Udp Connect reply error", trackerUri, ex);
          // A malformed reply drops all state, waits 30 s before a new connect, and reports ERROR
          // with zero peers.
          backoff.resetAndWait(30);
          status.setStatus(RequestStatus.ERROR);
          status.setPeerCount(0);
        }
      } else if (action == 1) {//Announce            
        try {
          AnnounceResponse udpResponse = new AnnounceResponse(data);
          if (udpResponse.getTransactionId() != backoff.getTransactionId()) {
            return;
          }
          log.info("{}: Got peers from tracker {}", trackerUri, udpResponse.getPeers());
          onPeersReceived(udpResponse.getPeers());
          // After the peers are handed on, state is reset and the next attempt waits the tracker's
          // interval; because the connection id is cleared, the next cycle starts with a connect
          // again.
          backoff.resetAndWait(udpResponse.getInterval());
        } catch (ProtocolException ex) {
          log.error("{}: Udp Announce reply error", trackerUri, ex);
          backoff.resetAndWait(30);
          status.setStatus(RequestStatus.ERROR);
          status.setPeerCount(0);
        }
      }
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Object message) throws Exception {
      handlePacket(context, (DatagramPacket) message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      log.error("{}: Exception caught:", trackerUri, cause);
    }
  }
}
