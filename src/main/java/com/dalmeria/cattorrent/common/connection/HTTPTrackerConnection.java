/*
 * Announces to an HTTP tracker over Netty: each obtainPeers call builds a new bootstrap, connects
 * to host and port, sends a GET whose path and query come from HTTPTrackerRequest, and blocks
 * until the channel closes. The reply passes through the HTTP codec and aggregator into the inner
 * handler. The handler parses the body, hands the peers to the engine, stores the tracker id and
 * schedules the next announce, or schedules a retry in five minutes on a non-200 status or a parse
 * failure. Because obtainPeers waits on the close future, the channel closing is what returns
 * control to run.
 */
package com.dalmeria.cattorrent.common.connection;

import com.dalmeria.cattorrent.common.NetworkEngine;
import com.dalmeria.cattorrent.common.protocol.tracker.HTTPTrackerRequest;
import com.dalmeria.cattorrent.common.protocol.tracker.HTTPTrackerResponse;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpVersion;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class just makes GET request to HTTP-tracker
 * and parse peers from bencoded
 */

class HTTPTrackerConnection extends AbstractTrackerConnection {

    private final static boolean COMPACT = true; //TODO allow to change compact
    private final static boolean NO_PEER_ID = true; // TODO allow to change no_peer_id
    private final static int NUM_WANT = 200;

    private final static Logger LOGGER = LoggerFactory.getLogger(HTTPTrackerConnection.class);

    /**
     * Channel of the announce in progress, kept in a field so stop can close it from another
     * thread.
     */
    private Channel ch;

    HTTPTrackerConnection(NetworkEngine networkEngine, String url, byte[] infoHash, byte[] peerId, InetAddress localIp, int localPort, EventLoopGroup group) throws URISyntaxException {
        super(networkEngine, url, infoHash, peerId, localIp, localPort, group);
    }

    @Override
    protected void obtainPeers() throws InterruptedException {
        try {
            Bootstrap b = new Bootstrap();
            b.group(group)
                    .channel(NioSocketChannel.class)
                    .handler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) throws Exception {
                            ChannelPipeline p = ch.pipeline();
                            p.addLast("codec-http", new HttpClientCodec());
                            // Merges the chunked HTTP parts into one FullHttpResponse for the
                            // handler, with the body capped at 65536 bytes.
                            p.addLast("aggregator", new HttpObjectAggregator(65536));
                            p.addLast("handler", new TrackerConnectionHandler());
                        }
                    });
            // Blocks until the TCP connection is established.
            ch = b.connect(new InetSocketAddress(host, port)).sync().channel();
            // trackerId is null on the first announce and afterwards holds whatever the previous
            // response returned.
            HTTPTrackerRequest trackerRequest = new HTTPTrackerRequest(uri,
                    infoHash,
                    peerId,
                    localAddress.getPort(),
                    0,
                    0,
                    0,
                    true,
                    true,
                    NUM_WANT,
                    trackerId);
            HttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, trackerRequest.createRequest());
            // Host header from the URI: the port is appended only when given and not 80, so port
            // 8080 gives "host:8080".
            StringBuilder host = new StringBuilder().append(uri.getHost());
            if (uri.getPort() > 0 && uri.getPort() != 80) {
                host.append(":").append(uri.getPort());
            }
            request.headers().set("Host", host.toString());
            request.headers().set("User-Agent", "AOTorrent/0.1");
            request.headers().set("Accept", "*/*");
            // Asks the tracker to close after replying, which completes the close future waited on
            // below.
            request.headers().set("Connection", "close");
            ch.writeAndFlush(request);
            // Returns when the handler, the tracker or stop closes the channel.
            ch.closeFuture().sync();
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("UnsupporedEncoding", e);
        }
    }

    @Override
    public void stop() {
        // Closing the channel releases the closeFuture wait in obtainPeers.
        if (ch != null && ch.isActive()) {
            ch.close(); // TODO check it is work.
        }
    }

    private class TrackerConnectionHandler extends SimpleChannelInboundHandler<FullHttpResponse> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpResponse response) throws Exception {
            // Any non-200 status schedules a retry 300000 ms (five minutes) later and closes the
            // channel, which ends obtainPeers.
            if (response.getStatus().code() != 200) {
                LOGGER.error("Tracker responded {} code", response.getStatus().code());
                nextRequest = System.currentTimeMillis() + 300000;
                ctx.close();
                return;
            }
            try {
                ByteBuf content = response.content();
                HTTPTrackerResponse httpTrackerResponse = new HTTPTrackerResponse(content);

                Set<SocketAddress> peers = httpTrackerResponse.getPeers();
                LOGGER.debug("Got peers from tracker {}", peers);
                networkEngine.appendPeers(peers);
                trackerId = httpTrackerResponse.getTrackerId();
                // The interval is in seconds, so an interval of 1800 schedules the next announce
                // 1,800,000 ms (30 minutes) from now.
                nextRequest = System.currentTimeMillis() + httpTrackerResponse.getInterval() * 1000;
                ctx.close();
            } catch (Exception e) {
                // A parse or engine failure still schedules a five-minute retry before the
                // exception is rethrown into the Netty pipeline.
                nextRequest = System.currentTimeMillis() + 300000;
                throw e;
            }
        }
    }
}
