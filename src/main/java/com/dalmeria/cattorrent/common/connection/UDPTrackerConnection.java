/*
 * Runs a UDP tracker exchange to fetch peers: a connect request returns a connection id, then an
 * announce request using that id returns peers, which go to the network engine while the tracker
 * interval sets the next request time. obtainPeers binds a datagram channel, sends the first
 * connect request, schedules retries and blocks until the channel closes. Retries are timers on
 * the event loop group; each timer checks connectionId or announceReceived before it resends.
 * Connect and announce share transactionId, which each send replaces, and replies carrying another
 * id are ignored. stop cancels the pending timer and closes the channel, which releases
 * obtainPeers.
 */
package com.dalmeria.cattorrent.common.connection;

import com.dalmeria.cattorrent.common.NetworkEngine;
import com.dalmeria.cattorrent.common.protocol.ProtocolException;
import com.dalmeria.cattorrent.common.protocol.tracker.UDPAnnounceReply;
import com.dalmeria.cattorrent.common.protocol.tracker.UDPAnnounceRequest;
import com.dalmeria.cattorrent.common.protocol.tracker.UDPConnectReply;
import com.dalmeria.cattorrent.common.protocol.tracker.UDPConnectRequest;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramChannel;
import io.netty.channel.socket.DatagramPacket;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

class UDPTrackerConnection extends AbstractTrackerConnection {

    /**
     * Age in milliseconds (60 s) after which a received connection id is dropped and the connect
     * retries restart.
     */
    private static final int CONNECTION_ID_TIMEOUT = 60000;
    /**
     * Id of the latest request, connect or announce; an incoming reply is accepted only if its id
     * matches.
     */
    private int transactionId;
    /**
     * Zero means no id yet; the connect retry timer stops resending once this is nonzero.
     */
    private long connectionId = 0;
    private long connectionIdTime;
    /**
     * Connect retry counter; the delay is 15 * 2^attemt seconds, so 15, 30, 60 s and so on.
     */
    private int attemt;
    private Channel ch;
    /**
     * Only the latest scheduled timer is kept, so stop can cancel just that one.
     */
    private ScheduledFuture<?> currentFuture;

    UDPTrackerConnection(NetworkEngine networkEngine, String url, byte[] infoHash, byte[] peerId, InetAddress ip, int port, EventLoopGroup group) throws URISyntaxException {
        super(networkEngine, url, infoHash, peerId, ip, port, group);
    }

    @Override
    protected void obtainPeers() throws InterruptedException {
        final TrackerConnectionHandler trackerConnectionHandler = new TrackerConnectionHandler();

        Bootstrap b = new Bootstrap();
        b.group(group)
                .channel(NioDatagramChannel.class)
                .handler(new ChannelInitializer<DatagramChannel>() {
                    @Override
                    protected void initChannel(DatagramChannel ch) throws Exception {
                        ChannelPipeline p = ch.pipeline();
                        p.addLast(trackerConnectionHandler);
                    }
                });

        // Port 0 lets the system pick a free local port; sync waits until the bind completes.
        ch = b.bind(0).sync().channel();
        attemt = 0;
        // A connection id left from an earlier round would stop the connect retries.
        connectionId = 0;
        sendConnectRequest(ch);
        // The first send is immediate; this schedules the first retry 15 s later and raises attemt
        // to 1, so the next retry waits 30 s.
        connectRequestRoutine(ch);
        // Blocks until the channel closes, either after an accepted announce reply or through
        // stop.
        ch.closeFuture().sync();
    }

    @Override
    public void stop() {
        if (currentFuture != null && !currentFuture.isDone()) {
            currentFuture.cancel(true);
        }
        if (ch != null && ch.isActive()) {
            ch.close();
        }
    }

    // Retries the connect request with exponential backoff until a connection id is received
    private void connectRequestRoutine(final Channel ch) {
        // Each run resends and reschedules only while connectionId is still 0, so a connect reply
        // ends the chain at the next tick.
        currentFuture = group.schedule(new Runnable() {
            @Override
            public void run() {
                if (connectionId == 0) {
                    sendConnectRequest(ch);
                    connectRequestRoutine(ch);
                }
            }
        }, (long) (15 * Math.pow(2, attemt++)), TimeUnit.SECONDS);
    }

    private void sendConnectRequest(Channel ch) {
        // A fresh random id per attempt means a late reply to an earlier attempt no longer
        // matches.
        transactionId = RANDOM.nextInt();
        LOGGER.debug("Sending connect request to {}:{}", host, port);
        ch.writeAndFlush(new DatagramPacket(new UDPConnectRequest(transactionId).toTransmit(), new InetSocketAddress(host, port)));
    }

    private class TrackerConnectionHandler extends SimpleChannelInboundHandler<DatagramPacket> {

        private int announceAttempt;
        private boolean announceReceived;

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, DatagramPacket datagram) throws Exception {
            ByteBuf data = datagram.content();
            // An absolute read at offset 0 leaves the reader index alone, so the reply parsers see
            // the whole buffer; other action values are ignored.
            final int action = data.getInt(0);

            switch (action) {
                case 0:
                    try {
                        UDPConnectReply connectReply = new UDPConnectReply(data);
                        // A reply with a stale transaction id is dropped and the retry timer keeps
                        // running.
                        if (connectReply.getTransactionId() == transactionId) {
                            UDPTrackerConnection.this.connectionId = connectReply.getConnectionId();
                            connectionIdTime = System.currentTimeMillis();
                            LOGGER.debug("Got connect reply with connectionId = {}", connectionId);
                            // Restarts the announce backoff from its first delay for this
                            // connection id.
                            resetAnnounceVariables();
                            sendAnnounceRequest(ctx);
                            announceRequestRoutine(ctx);
                        }
                    } catch (ProtocolException e) {
                        LOGGER.error("Udp Connect reply error", e);
                    }
                    break;
                case 1:
                    try {
                        UDPAnnounceReply announceReply = new UDPAnnounceReply(data);
                        if (announceReply.getTransactionId() == transactionId) {
                            // The tracker interval is in seconds and is converted to milliseconds.
                            UDPTrackerConnection.this.nextRequest = System.currentTimeMillis() + (announceReply.getInterval() * 1000);
                            announceReceived = true;
                            LOGGER.debug("Got peers from tracker {}", announceReply.getPeers());
                            networkEngine.appendPeers(announceReply.getPeers());
                            // Closing the channel releases the wait in obtainPeers.
                            ctx.close();
                        }
                    } catch (ProtocolException e) {
                        LOGGER.error("Udp Announce reply error", e);
                    }
                    break;
            }
        }

        private void announceRequestRoutine(final ChannelHandlerContext ctx) {
            // Once the id is older than 60 s it is cleared and the connect retries take over; no
            // announce is sent with the stale id.
            if (connectionIdTime + CONNECTION_ID_TIMEOUT < System.currentTimeMillis()) {
                connectionId = 0;
                connectRequestRoutine(ctx.channel());
            } else {
                currentFuture = group.schedule(new Runnable() {
                    @Override
                    public void run() {
                        if (!announceReceived) {
                            sendAnnounceRequest(ctx);
                            announceRequestRoutine(ctx);
                        }
                    }
                }, (long) (15 * Math.pow(2, announceAttempt++ - 1)), TimeUnit.SECONDS);
            }
        }

        private void sendAnnounceRequest(ChannelHandlerContext ctx) {
            // Replaces the connect transaction id, so any connect reply that arrives later is
            // ignored.
            transactionId = UDPTrackerConnection.this.RANDOM.nextInt();
            UDPAnnounceRequest request = new UDPAnnounceRequest(connectionId,
                    transactionId, infoHash, peerId, downloaded, left, uploaded,
                    2, localAddress.getPort());
            LOGGER.debug("Sending announce request to {}:{}", host, port);
            ctx.writeAndFlush(new DatagramPacket(request.toTransmit(), new InetSocketAddress(host, port)));
        }

        private void resetAnnounceVariables() {
            // announceReceived stops the announce retry timer; it must be false before a new
            // announce round starts.
            announceReceived = false;
            announceAttempt = 0;
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            LOGGER.error("Exception caught:", cause);
        }
    }


}
