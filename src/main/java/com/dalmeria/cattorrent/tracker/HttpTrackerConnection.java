/*
 * Announces one torrent to an HTTP tracker over Netty and hands the returned peer addresses to
 * PeerManager, then schedules its own next run. run() marks the shared Tracker record as
 * REQUESTING and calls connect(), which opens a fresh channel whose pipeline applies a read
 * timeout, HTTP client codec, aggregation, the tracker decoder and ResponseHandler; once
 * connected, sendRequest writes one GET. ResponseHandler records peers, tracker id and interval
 * and closes the channel, and the close listener schedules the next run() after retryInterval
 * seconds through scheduleRetry. A failed connect retries after 30 seconds instead. stop() clears
 * running, which makes scheduleRetry do nothing, and cancels any pending retry or connect.
 */
package com.dalmeria.cattorrent.tracker;

import com.dalmeria.cattorrent.model.RequestStatus;
import com.dalmeria.cattorrent.model.Tracker;
import com.dalmeria.cattorrent.piece.PeerManager;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class HttpTrackerConnection implements TrackerClient {

    protected static final Logger logger = LoggerFactory.getLogger(HttpTrackerConnection.class);
    protected final byte[] infoHash;
    /**
     * Package-private counters sent with each announce; left is refreshed from the peer manager
     * before every request.
     */
    long uploaded = 0L;
    long downloaded = 0L;
    long left = 0L;
    /**
     * The tracker's port, not the local listening port, which lives in localAddress.
     */
    protected final int port;
    private final PeerManager peerManager;
    private final String host;
    private final URI announceUri;
    private final byte[] peerId;
    private final InetSocketAddress localAddress;
    private final EventLoopGroup eventLoop;
    private ChannelFuture connectFuture;
    /**
     * Null until a tracker reply sets it; whatever value it holds is sent back with the next
     * announce.
     */
    private String trackerId = null;
    /**
     * Seconds until the next announce; starts at 30 and is replaced by the interval from each
     * handled reply.
     */
    private int retryInterval = 30;
    private final Tracker info;
    private ScheduledFuture<?> retryTask;
    /**
     * Volatile so that a stop() made on one thread is seen by scheduleRetry running on another.
     */
    private volatile boolean running = true;

    HttpTrackerConnection(PeerManager peerManager, String announceUri, byte[] infoHash, byte[] peerId, InetAddress localAddr, int port, EventLoopGroup eventLoop) throws URISyntaxException {
        this.peerManager = peerManager;
        this.infoHash = infoHash;
        this.peerId = peerId;
        // Combines the local address with the given port; only that port is used later, as the
        // port announced to the tracker.
        this.localAddress = new InetSocketAddress(localAddr, port);
        this.eventLoop = eventLoop;

        this.announceUri = new URI(announceUri);

        // A URI without a host falls back to loopback, and one without a port falls back to 80; a
        // port of 6969 in the URI is kept as 6969.
        host = (this.announceUri.getHost() == null) ? "127.0.0.1" : this.announceUri.getHost();
        if (this.announceUri.getPort() == -1) {
            this.port = 80;
        } else {
            this.port = this.announceUri.getPort();
        }
        info = new Tracker(this.announceUri, RequestStatus.NONE, 0, 0);
    }

    private void sendRequest(Channel channel) throws UnsupportedEncodingException {
        // Uploaded and downloaded stay zero; left is what the torrent still lacks. 200 peers are
        // requested.
        left = peerManager.getLeft();
        TrackerRequest trackerRequest = new TrackerRequest(announceUri, infoHash, peerId, localAddress.getPort(),
                uploaded, downloaded, left, true, true, 200, getTrackerId());

        HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET,
                trackerRequest.toRequestPath());
        StringBuilder hostBuilder = new StringBuilder();
        hostBuilder.append(host);
        // The Host header carries the port only when it differs from 80, so port 6969 gives
        // "host:6969".
        if (port > 0 && port != 80) {
            hostBuilder.append(":").append(port);
        }
        request.headers().set(HttpHeaderNames.HOST, hostBuilder.toString());
        request.headers().set(HttpHeaderNames.USER_AGENT, "CatTorrent/0.7.0");
        request.headers().set(HttpHeaderNames.ACCEPT, "*/*");
        // Asking the tracker to close the connection after replying makes the channel close, which
        // fires the listener that schedules the next announce.
        request.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.CLOSE);

        channel.writeAndFlush(request);
    }

    private void setTrackerId(String trackerId) {
        this.trackerId = trackerId;
    }

    private void handlePeers(Collection<SocketAddress> peers) {
        // Sets the status to OK before the channel closes, so the close listener does not turn
        // this request into ERROR.
        info.setStatus(RequestStatus.OK);
        info.setPeerCount(peers.size());
        peerManager.addAddresses(peers);
    }

    private synchronized void scheduleRetry(int seconds) {
        if (!running) {
            return;
        }
        // A retry already waiting longer than the requested delay is kept and the new request is
        // only logged: with 1700 s left and 30 requested, nothing is rescheduled. With 10 s left,
        // or a task that has already fired (delay zero or less), the old task is cancelled and a
        // new one scheduled.
        if (retryTask != null && retryTask.getDelay(TimeUnit.SECONDS) > seconds) {
            logger.error("Trying to schedule new request while old is not done");
        } else {
            if (retryTask != null && !retryTask.isDone()) {
                retryTask.cancel(false);
            }
            retryTask = eventLoop.schedule(this, seconds, TimeUnit.SECONDS);
            // Next attempt is stored as wall-clock milliseconds, derived from the delay the new
            // task reports.
            info.setNextAttempt(System.currentTimeMillis() + retryTask.getDelay(TimeUnit.MILLISECONDS));
        }
    }

    private void connect() {
        // Each announce builds a new Bootstrap and channel; the connect gives up after 30 s, and a
        // silent connection is cut after 30 s without reads.
        connectFuture = new Bootstrap()
                .group(eventLoop)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30000)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) throws Exception {
                        ch.pipeline()
                                .addLast("timeoutHandler", new ReadTimeoutHandler(30000L, TimeUnit.MILLISECONDS))
                                .addLast("codec-http", new HttpClientCodec())
                                .addLast("aggregator-http", new HttpObjectAggregator(65536))
                                .addLast("decoder", new TrackerHttpDecoder())
                                .addLast("handler", new ResponseHandler(HttpTrackerConnection.this));
                    }
                })
                .connect(new InetSocketAddress(host, port));

        connectFuture.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture connectFuture) throws Exception {
                if (connectFuture.isSuccess()) {
                    Channel channel = connectFuture.channel();
                    // Closing the connection, whether after a reply or on a read timeout,
                    // schedules the next announce using the latest interval. A close without a
                    // handled reply (non-200, timeout, bad body) leaves REQUESTING, which run()
                    // would skip forever, so it becomes ERROR.
                    channel.closeFuture().addListener(new ChannelFutureListener() {
                        @Override
                        public void operationComplete(ChannelFuture future) throws Exception {
                            if (info.getStatus() == RequestStatus.REQUESTING) {
                                info.setStatus(RequestStatus.ERROR);
                            }
                            scheduleRetry(getRetryInterval());
                        }
                    });
                    sendRequest(channel);
                } else {
                    // No channel exists on a failed connect, so the close listener never runs and
                    // the retry has to be scheduled here.
                    info.setStatus(RequestStatus.ERROR);
                    scheduleRetry(30);
                }
            }
        });
    }

    private String getTrackerId() {
        return trackerId;
    }

    private URI getAnnounceUri() {
        return this.announceUri;
    }

    private int getRetryInterval() {
        return retryInterval;
    }

    @Override
    public void stop() {
        running = false;
        // A retry already waiting is cancelled and next attempt set to -1; a connect that has
        // already finished is not affected by its cancel.
        if (retryTask != null && !retryTask.isDone()) {
            retryTask.cancel(true);
            info.setNextAttempt(-1);
        }
        if (connectFuture != null && !connectFuture.isCancelled()) {
            connectFuture.cancel(true);
        }
    }

    void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    @Override
    public Tracker getStatus() {
        return info;
    }

    @Override
    public void run() {
        try {
            // A run while a request is still outstanding returns at once, so overlapping runs do
            // not open a second connection.
            if (info.getStatus().equals(RequestStatus.REQUESTING)) {
                return;
            }
            logger.debug("Starting to get peers from " + announceUri);

            info.setStatus(RequestStatus.REQUESTING);

            try {
                connect();
            } catch (Exception e) {
                scheduleRetry(30);
                throw new TrackerException(e);
            }

        } catch (TrackerException e) {
            logger.error("Obtain peers error", e);
            info.setStatus(RequestStatus.ERROR);
            info.setPeerCount(0);
        }
    }

    class ResponseHandler extends SimpleChannelInboundHandler<TrackerResponse> {

        private final HttpTrackerConnection connection;

        ResponseHandler(HttpTrackerConnection connection) {
            this.connection = connection;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TrackerResponse msg) throws Exception {
            handleResponse(ctx, msg);
        }

        /**
         * The interval is stored before ctx.close() because closing runs the listener that reads
         * it. If reading the reply fails, the interval falls back to 30 s, the status is still
         * REQUESTING so the listener turns it into ERROR, and the exception is rethrown into the
         * pipeline.
         */
        protected void handleResponse(ChannelHandlerContext ctx, TrackerResponse response) throws Exception {
            int retryInterval;
            try {
                Set<SocketAddress> peerAddresses = response.getPeers();
                logger.info("Got {} peers from tracker {} - {}", peerAddresses.size(), connection.getAnnounceUri(), peerAddresses);
                connection.handlePeers(peerAddresses);
                connection.setTrackerId(response.getTrackerId());
                retryInterval = response.getInterval();
            } catch (Throwable e) {
                connection.setRetryInterval(30);
                ctx.close();
                throw e;
            }
            connection.setRetryInterval(retryInterval);
            ctx.close();
        }
    }
}
