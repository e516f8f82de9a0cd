/*
 * Builds the pipeline for accepted peer connections. Inbound bytes pass the traffic counters and
 * the read timeout, then reach IncomingHandshakeHandler; once that handler removes itself, later
 * frames go to the length-prefix decoder and then to PeerMessageDecoder.
 */
package com.dalmeria.cattorrent.engine;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;

import java.util.concurrent.TimeUnit;

class IncomingPipelineInitializer extends ChannelInitializer {

    private final TorrentClient manager;

    IncomingPipelineInitializer(TorrentClient manager) {
        this.manager = manager;
    }

    public void initPipeline(SocketChannel channel) {
        // Order matters: the handshake handler sits ahead of the frame decoder, so the raw
        // handshake is never parsed as a length-prefixed frame. The per-channel counter only
        // measures traffic, checking every 1000 ms.
        channel
            .pipeline()
            .addFirst("channelTrafficCounter", new ChannelTrafficShapingHandler(1000L))
            .addLast("globalTrafficCounter", manager.getTrafficHandler())
            .addLast("timeoutHandler", new ReadTimeoutHandler(1, TimeUnit.MINUTES))
            .addLast("bytesEncoder", new ByteArrayEncoder())
            .addLast("handshakeHandler", new IncomingHandshakeHandler(manager))
            .addLast("lengthFrameDecoder", new LengthFieldBasedFrameDecoder(0xFFFF, 0, 4))
            .addLast("peerRequestDecoder", new PeerMessageDecoder());
    }

    @Override
    public void initChannel(Channel channel) throws Exception {
        initPipeline((SocketChannel) channel);
    }
}
