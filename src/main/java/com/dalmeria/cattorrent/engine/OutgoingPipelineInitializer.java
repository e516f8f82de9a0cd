/*
 * Builds the pipeline for connections this side opens to peers of one torrent, identified by a hex
 * info hash. Inbound bytes pass three traffic counters and a one-minute read timeout, then
 * OutgoingHandshakeHandler. After a matching handshake that handler removes itself, so later
 * frames reach the length-prefix decoder and PeerMessageDecoder.
 */
package com.dalmeria.cattorrent.engine;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.traffic.ChannelTrafficShapingHandler;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;

import java.util.concurrent.TimeUnit;

public class OutgoingPipelineInitializer extends ChannelInitializer {

    private final String infoHash;
    /**
     * Both shaping handlers are shared instances added to every channel built here, so their
     * counts add up over all those channels; the per-channel counter is created new for each
     * channel.
     */
    private final GlobalTrafficShapingHandler trafficCounter;
    private final GlobalTrafficShapingHandler globalTrafficCounter;

    public OutgoingPipelineInitializer(String infoHash,
                                GlobalTrafficShapingHandler trafficCounter,
                                GlobalTrafficShapingHandler globalTrafficCounter) {
        this.infoHash = infoHash;
        this.trafficCounter = trafficCounter;
        this.globalTrafficCounter = globalTrafficCounter;
    }

    public void initPipeline(SocketChannel channel) throws Exception {
        channel
            .pipeline()
            .addLast("trafficCounter", trafficCounter)
            .addLast("channelTrafficCounter", new ChannelTrafficShapingHandler(1000L))
            .addLast("globalTrafficCounter", globalTrafficCounter)
            .addLast("timeoutHandler", new ReadTimeoutHandler(1, TimeUnit.MINUTES))
            .addLast("bytesEncoder", new ByteArrayEncoder())
            .addLast("handshakeHandler", new OutgoingHandshakeHandler(infoHash))
            .addLast("lengthFrameDecoder", new LengthFieldBasedFrameDecoder(0xFFFF, 0, 4))
            .addLast("peerRequestDecoder", new PeerMessageDecoder());
    }

    @Override
    public void initChannel(Channel channel) throws Exception {
        initPipeline((SocketChannel) channel);
    }
}
